/*
 * Stands for another parameter reached through a ParamIdentifier and holds no value of its own:
 * each value accessor throws. resolve looks up the target, copies it into the required enclosing
 * branch when it sits elsewhere, then places a further copy under this node's parent with this
 * node's name. That copy is unified with the target and takes it as its default parameter, then
 * resolved in turn. When the target is missing or is not a parameter, an error is logged and a
 * Parameter_Value(0) takes its place so the steps still run.
 */
package syritec.rdl;

import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

public class Parameter_Indirect extends AbstractParameter {
	/**
	 * Each constructor that receives an identifier rebases it onto this parameter's node, so
	 * lookups start from here.
	 */
	private final ParamIdentifier target;

	public Parameter_Indirect(String _target) {
		// Built from a bare target string, with no parent, location or original. The name is
		// "UNNAMED_" plus the string's hex hash.
		super("UNNAMED_" + Integer.toHexString(_target.hashCode()), (Dynamic.Branch) null, (Integer) null, (Location) null, (Indirect.Branch) null, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		target = new ParamIdentifier(getDynamicNode(), _target, null);
	}

	public Parameter_Indirect(String _name, Parameter.Branch _parent, Location _location,
			Indirect.Branch _original, ParamIdentifier _target) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		target = _target;
		target.setBase(getDynamicNode());
	}

	public Parameter_Indirect(String _name, Terminal.Branch _parent, Location _location,
			Indirect.Branch _original, ParamIdentifier _target) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		target = _target;
		target.setBase(getDynamicNode());
	}

	public Parameter_Indirect(String _name, Message.Branch _parent, Location _location,
			Indirect.Branch _original, ParamIdentifier _target) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		target = _target;
		target.setBase(getDynamicNode());
	}

	public Parameter_Indirect(String _name, Port.Branch _parent, Location _location,
			Indirect.Branch _original, ParamIdentifier _target) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		target = _target;
		target.setBase(getDynamicNode());
	}

	public Parameter_Indirect(String _name, Dynamic.Branch _parent, Location _location,
			Indirect.Branch _original, ParamIdentifier _target) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		target = _target;
		target.setBase(getDynamicNode());
	}

	@Override
	public Parameter copy(String _name, Parameter.Branch _parent, Location _location,
			Indirect.Branch _original, boolean byValue) {
		AbstractParameter retVal;
		// Passes a fresh identifier built from target, because the constructor rebases whatever
		// identifier it receives.
		retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Terminal
	public Parameter copy(String _name, Terminal.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractParameter retVal;
		retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Message
	public Parameter copy(String _name, Message.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractParameter retVal;
		retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Port
	public Parameter copy(String _name, Port.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractParameter retVal;
		retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Dynamic
	public Parameter copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractParameter retVal;
		retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
		childCopy(retVal, byValue);
		return retVal;
	}
	
	@Override // AbstractDynamic
	public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = true;
		Parameter realtarget = null;

		// Field a is taken as the found node, and b, when non-null, as the branch the target must
		// sit under.
		Pair<Dynamic.Node, Dynamic.Branch> enclosingPair = target.getEnclosing();

		if (enclosingPair != null && enclosingPair.a != null) {
			if (enclosingPair.a.getDynamic() instanceof Parameter) {
				realtarget = (Parameter) enclosingPair.a.getDynamic();
			} else {
				resolveTable.log(new DefaultMessage(getLocation(),
						new UnresolvedMessageClass("BadParameterIdentifier"), target,
						target.getBase().getLocation()));
				retVal = false;
			}
		} else {
			Dynamic.Node base = target.getBase();

			// Climbs past generated nodes whose names start with "!" or "UNNAMED" so the error
			// points at a named location; for example, "!right" under "UNNAMED_..." under a named
			// node reports the named node. It stops at the root.
			while ((base.getParent() != null) &&
					(base.getName().startsWith("!") || base.getName().startsWith("UNNAMED")))
				base = base.getParent();

			resolveTable.log(new DefaultMessage(getLocation(),
					new UnresolvedMessageClass("UnresolvedParameter"), target,
					base.getLocation()));

			retVal = false;
		}

		if (realtarget == null) realtarget = new Parameter_Value(0);

		// If the target lives outside the required branch, it is copied into that branch, stripped
		// of its default, unified with the original and given the original as its default.
		if ((enclosingPair != null) && (enclosingPair.b != null) &&
			(realtarget.getDynamicNode().getParent() != enclosingPair.b)) {
			Parameter oldRealtarget = realtarget;
			realtarget = (Parameter) oldRealtarget.copy(oldRealtarget.getDynamicNode().getName(), enclosingPair.b,
					oldRealtarget.isOpaque(), getLocation(), (Indirect.Branch) realtarget.getIndirectNode(), true);
			realtarget.removeDefault();
			realtarget.unify(oldRealtarget, resolveTable);
			realtarget.setDefParam(oldRealtarget);
		}

		// Even if the target could not be found, a placeholder target is used
		// so that unification and the copy below can still proceed.
		Parameter copy;
		
		// The copy goes under the first parent found, checking terminal, port, message, parameter
		// and then dynamic, and always takes this node's parameter name.
		if (getTerminalNode() != null && getTerminalNode().getParent() != null) {
			copy = (Parameter) realtarget.copy(getParameterNode().getName(), getTerminalNode().getParent(),
					realtarget.isOpaque(),
					getLocation(), (Indirect.Branch) realtarget.getIndirectNode(),
					true);
		} else if (getPortNode() != null && getPortNode().getParent() != null) {
			copy = (Parameter) realtarget.copy(getParameterNode().getName(), getPortNode().getParent(),
					realtarget.isOpaque(),
					getLocation(), (Indirect.Branch) realtarget.getIndirectNode(),
					true);
		} else if (getMessageNode() != null && getMessageNode().getParent() != null) {
			copy = (Parameter) realtarget.copy(getParameterNode().getName(), getMessageNode().getParent(),
					realtarget.isOpaque(),
					getLocation(), (Indirect.Branch) realtarget.getIndirectNode(),
					true);
		} else if (getParameterNode().getParent() != null) {
			// The Parameter.Branch copy overload has no opacity argument.
			copy = realtarget.copy(getParameterNode().getName(), getParameterNode().getParent(),
					getLocation(), (Indirect.Branch) realtarget.getIndirectNode(), true);
		} else {
			copy = (Parameter) realtarget.copy(getParameterNode().getName(), getDynamicNode().getParent(),
					realtarget.isOpaque(),
					getLocation(), (Indirect.Branch) realtarget.getIndirectNode(),
					true);
		}

		// The default is removed before unify, and only then is the target set as the copy's
		// default.
		copy.removeDefault();
		copy.unify(realtarget, resolveTable);
		copy.setDefParam(realtarget);

		// Resolve the copy forward.
		if (copy instanceof AbstractDynamic) {
			// AbstractDynamic copies are resolved with the mark set and callback false; others use
			// the config and map flags from the resolve table.
			if (!((AbstractDynamic) copy).resolve(resolveTable, markSet, false, general)) retVal = false;
		} else {
			if (!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap())) retVal = false;
		}

		// The superclass resolve runs last; its failure also makes the result false.
		if (!super.resolve(resolveTable, markSet, callback, general)) retVal = false;
		
		return retVal;
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		// Until resolution replaces this node with a copy of its target, typeMatch, unify and all
		// value and default accessors throw.
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	@Override
	public Value getValue() {
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	@Override
	public void setValue(Value _value) {
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	@Override
	public void removeDefault() {
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	@Override
	public Parameter getDefParam() {
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	@Override
	public void setDefParam(Parameter defParam) {
		throw new UnsupportedOperationException("Cannot use accessors on unresolved " +
				"indirects.");
	}

	public ParamIdentifier getTarget() {
		return target;
	}
}
