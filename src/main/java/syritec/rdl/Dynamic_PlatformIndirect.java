/*
 * Resolves a platform reference. The "!target" parameter names a platform definition in the static
 * namespace, and resolve waits over repeated calls until that parameter is resolved. It then
 * checks the identifier, lets the resolve table install a proxy, and looks up the definition. A
 * copy of the definition is placed under this node's own name and parent and resolved with the
 * target added to the mark set. As a result, a definition that reaches itself is reported as
 * circular. typeMatch compares two references by their target values and otherwise defers to a
 * real platform.
 */
package syritec.rdl;

import java.util.HashSet;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * A platform given by the name of its definition, the "!target" parameter;
 * resolved into a copy of that definition in its own place.
 */
public class Dynamic_PlatformIndirect extends Dynamic_Platform {
	/**
	 * Progress of the target parameter: Constructed before scheduling, Scheduled while waiting,
	 * Done once readable.
	 */
	private enum State {
		Constructed,
		Scheduled,
		Done
	}
	
	private State state = State.Constructed;
	
	public Dynamic_PlatformIndirect(String _name, Dynamic.Branch _parent, Location _location,
			Indirect.Branch _original, Parameter _target) {
		// Room for the single child "!target".
		super(_name, _parent, 1, _location, _original);
		
		// A given target is copied by value under "!target"; without one, a "!target" with no
		// value is created, so getTargetID finds a Parameter_Value either way.
		if (_target != null)
			_target.copy("!target", (Dynamic.Branch) getDynamicNode(), _target.isOpaque(),
					_target.getLocation(), (Indirect.Branch) _target.getIndirectNode(), true);
		else
			new Parameter_Value("!target", (Dynamic.Branch) getDynamicNode(), _location, null, null);
	}
	
	@Override
	public Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		// The copy is built without a target; childCopy then brings over this node's children.
		Dynamic_PlatformIndirect retVal = new Dynamic_PlatformIndirect(_name, _parent, _location, _original, null);
		childCopy(retVal, byValue);
		return retVal;
	}
	
	@Override
	public Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		throw new UnsupportedOperationException("Cannot create a platform reference which is rooted at a static leaf!");
	}
	
	@Override
	protected boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = true;
		
		if (!callback && !resolveChildren(resolveTable, markSet, general))
			retVal = false;
		
		DynamicIdentifier targetID = new DynamicIdentifier(getDynamicNode(), 0, null);
		targetID.add("!target");
		switch (state) {
		case Constructed:
			targetID.rootBase();
			// A null result from schedule leaves the reference waiting in Scheduled; any other
			// result counts as ready.
			if (resolveTable.schedule(targetID, this, markSet, ResolveTable.Stage.Complete, general, true) == null)
				state = State.Scheduled;
			else
				state = State.Done;
			break;
		case Scheduled:
			Dynamic.Node target = targetID.get();
			if (target != null && target.getDynamic().isResolved())
				state = State.Done;
			break;
		default:
			break;
		}
		
		// Until Done, the method returns without calling resolveComplete.
		if (!state.equals(State.Done))
			return retVal;
		
		Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
		Dynamic_Platform realtarget = null;
		
		if (targetPair.a == null) {
			resolveTable.log(new DefaultMessage(getLocation(),
					new UnresolvedMessageClass("PluginInconsistentParameter"), "!target"));
			retVal = false;
		}
		
		// An identifier that cannot be read is logged only when general is set; in either case the
		// result is false.
		if (retVal && targetPair.b == null) {
			if (general)
				resolveTable.log(new DefaultMessage(getLocation(),
						new UnresolvedMessageClass("UnresolvedIndirect"), targetPair.a));
			retVal = false;
		}
		
		// The mark set holds the targets being expanded around this reference. If definition P
		// contains a reference to P, the copy of P is resolved with P's identifier in the set, so
		// the inner reference logs CircularIdentifier.
		if (retVal && markSet.contains(targetPair.b.toString())) {
			resolveTable.log(new DefaultMessage(getLocation(),
					new UnresolvedMessageClass("CircularIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
			retVal = false;
		}
		
		/* A map entry may put a proxy in our place */
		
		if (retVal) {
			// If resolving the proxy moved this node to another parent, the node no longer stands
			// where the copy would go, so the method returns without copying or calling
			// resolveComplete.
			Dynamic.Branch oldParent = getDynamicNode().getParent();
			resolveTable.proxy(this);
			if (getDynamicNode().getParent() != oldParent)
				return retVal;
		}
		
		if (retVal) {
			// The target must exist in the static namespace and be a Dynamic_Platform; each
			// failure is logged only when general is set.
			Static.Node staticNode = targetPair.b.get();
			if (staticNode == null) {
				if (general)
					resolveTable.log(new DefaultMessage(getLocation(),
							new UnresolvedMessageClass("UnresolvedIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
				retVal = false;
			} else if (staticNode.getStatic() instanceof Dynamic_Platform) {
				realtarget = (Dynamic_Platform) staticNode.getStatic();
			} else {
				if (general)
					resolveTable.log(new DefaultMessage(getLocation(),
							new UnresolvedMessageClass("BadPlatformIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
				retVal = false;
			}
		}
		
		/* Put a copy of the definition in our place and resolve it */
		
		if (retVal) {
			// The copy is made by value, using this node's name and parent so it takes the
			// reference's place, the reference's location and the definition's lineage.
			Dynamic copy = realtarget.copy(getDynamicNode().getName(), getDynamicNode().getParent(),
					realtarget.isOpaque(), getLocation(), (Indirect.Branch) realtarget.getIndirectNode(), true);
			
			// A fresh set keeps the caller's mark set unchanged for this reference's siblings.
			Set<String> newMarkSet = new HashSet<String>(markSet);
			newMarkSet.add(targetPair.b.toString());
			
			if (!((AbstractDynamic) copy).resolve(resolveTable, newMarkSet, false, general))
				retVal = false;
		}
		
		resolveComplete(resolveTable, markSet, general);
		return retVal;
	}
	
	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		// Two references match when both have a target parameter and the values are equal; the
		// definitions themselves are not looked up.
		if (_dynamic instanceof Dynamic_PlatformIndirect)
			return getTargetID().a != null && ((Dynamic_PlatformIndirect) _dynamic).getTargetID().a != null
					&& getTargetID().a.getValue().equals(((Dynamic_PlatformIndirect) _dynamic).getTargetID().a.getValue());
		
		/* A platform compares itself with a reference to a definition */
		
		return _dynamic instanceof Dynamic_Platform && _dynamic.typeMatch(this);
	}
	
	/**
	 * Returns the "!target" parameter and its static identifier, or a pair of nulls when "!target"
	 * is missing or not a Parameter_Value.
	 */
	public Pair<Parameter_Value, StaticIdentifier> getTargetID() {
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get("!target");
		if (node != null && node.getDynamic() instanceof Parameter_Value) {
			Parameter_Value param = (Parameter_Value) node.getDynamic();
			return new Pair<Parameter_Value, StaticIdentifier>(param, param.getValue().getStaticIdentifier());
		}
		return new Pair<Parameter_Value, StaticIdentifier>(null, null);
	}
	
	/**
	 * The target is known once its identifier has a base.
	 */
	@Override
	public boolean isProxyResolved() {
		// Requires an identifier that already has a base.
		StaticIdentifier staticID = getTargetID().b;
		return staticID != null && staticID.getBase() != null;
	}
}
