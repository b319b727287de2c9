/*
 * Builds an array node whose elements are made during resolution. Construction stores a bound
 * parameter under "!bound" and, if given, an element template under "!subtemp" as children.
 * resolve first schedules the bound on the resolve table and, over repeated calls, waits until it
 * is resolved. It then copies the template once per index as "[0]" to "[n-1]", resolves each copy,
 * and drops the template. resolveChildren skips the template so that only its copies get resolved,
 * and getBound reads the bound back for resolve and typeMatch.
 */
package syritec.rdl;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Helpers;
import syritec.util.Pair;

/**
 * An array declared in a platform: the "!bound" parameter and the element
 * template "!subtemp" are expanded on resolve into the elements "[i]".
 */
public class Dynamic_Array extends AbstractDynamic {
	/**
	 * Progress of the bound across repeated resolve calls: Constructed before it is scheduled,
	 * Scheduled while waiting for it, Done once it can be read.
	 */
	private enum State {
		Constructed,
		Scheduled,
		Done
	}
	
	private State boundState = State.Constructed;
	
	public Dynamic_Array(String _name, Dynamic.Branch _parent, Location _location,
			Indirect.Branch _original, Parameter _bound, Dynamic _element) {
		// The node is created with no parent and room for the two children "!bound" and
		// "!subtemp"; the name is set, when missing, before the node is attached below.
		super(_name, (Dynamic.Branch) null, 2, _location, _original, null);
		
		// A missing name becomes "UNNAMED_" followed by the hex hash code and a random hex number.
		if (_name == null)
			getDynamicNode().setName("UNNAMED_" + Integer.toHexString(hashCode()) + "_"
					+ Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		if (_parent != null)
			getDynamicNode().setParent(_parent);
		
		// A given bound is copied by value under "!bound"; without one, a "!bound" with no value
		// is created, so getBound finds a Parameter_Value either way and resolve reports it as
		// unresolved.
		if (_bound != null)
			_bound.copy("!bound", (Dynamic.Branch) getDynamicNode(), _bound.isOpaque(),
					_bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		else
			new Parameter_Value("!bound", (Dynamic.Branch) getDynamicNode(), _location, null, null);
		
		// Without an element there is no "!subtemp", and resolve then creates no elements.
		if (_element != null)
			_element.copy("!subtemp", (Dynamic.Branch) getDynamicNode(), _element.isOpaque(),
					_element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}
	
	public Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		// The copy is built with neither bound nor template; childCopy then brings over this
		// array's children.
		Dynamic_Array retVal = new Dynamic_Array(_name, _parent, _location, _original, null, null);
		childCopy(retVal, byValue);
		return retVal;
	}
	
	public Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		// Arrays exist only in the dynamic tree, so this overload always throws.
		throw new UnsupportedOperationException("Cannot create an array which is rooted at a static leaf!");
	}
	
	@Override
	protected boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = true;
		
		// On a callback from the resolve table the children are not resolved again; otherwise a
		// failing child makes the result false, but resolution still goes on.
		if (!callback && !resolveChildren(resolveTable, markSet, general))
			retVal = false;
		
		if (isResolved())
			return retVal;
		
		DynamicIdentifier boundID = new DynamicIdentifier(getDynamicNode(), 0, null);
		boundID.add("!bound");
		switch (boundState) {
		case Constructed:
			boundID.rootBase();
			// A null result from schedule leaves the array waiting in Scheduled; any other result
			// counts as the bound being ready at once.
			if (resolveTable.schedule(boundID, this, markSet, ResolveTable.Stage.Complete, general, true) == null)
				boundState = State.Scheduled;
			else
				boundState = State.Done;
			break;
		case Scheduled:
			// On later calls the bound is looked up again and counts as ready once its dynamic is
			// resolved.
			Dynamic.Node bound = boundID.get();
			if (bound != null && bound.getDynamic().isResolved())
				boundState = State.Done;
			break;
		default:
			break;
		}
		
		// Until the bound is Done, the method returns without expanding and without calling
		// resolveComplete, so the array stays unresolved.
		if (!boundState.equals(State.Done))
			return retVal;
		
		/* An array copied after its expansion already holds its elements */
		
		Dynamic.Node subtempNode = ((Dynamic.Branch) getDynamicNode()).get("!subtemp");
		if (subtempNode != null) {
			Pair<Parameter_Value, Integer> boundPair = getBound();
			
			// Each check runs only if the earlier ones passed, so boundPair.a is non-null at the
			// second check and boundPair.b is non-null before it is unboxed at the third; a bound
			// of 0 logs ArrayBound with 0.
			if (boundPair.a == null) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("PluginInconsistentParameter"), "!bound"));
				retVal = false;
			}
			if (retVal && boundPair.b == null) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedArrayBound"), boundPair.a.getDynamicNode().getLocation()));
				retVal = false;
			}
			if (retVal && boundPair.b <= 0) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("ArrayBound"), boundPair.b));
				retVal = false;
			}
			
			/* Copy the template once per index, then remove it */
			
			if (retVal) {
				Dynamic subtemp = subtempNode.getDynamic();
				// A bound of 3 yields the children "[0]", "[1]" and "[2]". Each is a copy of the
				// template that is not made by value and keeps the template's opacity, location
				// and lineage.
				for (int i = 0; i < boundPair.b; i++) {
					Dynamic copy = subtemp.copy("[" + i + "]", (Dynamic.Branch) getDynamicNode(), subtemp.isOpaque(),
							subtemp.getLocation(), (Indirect.Branch) subtemp.getIndirectNode(), false);
					
					if (copy instanceof AbstractDynamic) {
						if (!((AbstractDynamic) copy).resolve(resolveTable, markSet, false, general))
							retVal = false;
					} else if (!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap()))
						retVal = false;
				}
				
				// Removing the template means a later resolve or copy finds no "!subtemp" and does
				// not expand again.
				resolveTable.kill(subtemp);
				((Dynamic.Branch) getDynamicNode()).remove("!subtemp");
			}
		}
		
		// Reached also when a bound check failed; the result then carries that failure.
		resolveComplete(resolveTable, markSet, general);
		return retVal;
	}
	
	/* The template is only copied: it is not resolved itself */
	
	@Override
	boolean resolveChildren(ResolveTable resolveTable, Set<String> markSet, boolean general) {
		// The result starts from whether the resolve table still holds this array.
		boolean retVal = resolveTable.exists(this);
		
		// The loop walks over a snapshot, so resolving a child may change the children without
		// disturbing the iteration.
		for (Map.Entry<String, Dynamic.Node> entry : new Vector<Map.Entry<String, Dynamic.Node>>(
				((Dynamic.Branch) getDynamicNode()).entrySet())) {
			Dynamic child = entry.getValue().getDynamic();
			
			if (entry.getKey().equals("!subtemp") || child.isResolved())
				continue;
			
			if (child instanceof AbstractDynamic) {
				if (!((AbstractDynamic) child).resolve(resolveTable, markSet, false, general))
					retVal = false;
			} else if (!child.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap()))
				retVal = false;
		}
		
		return retVal;
	}
	
	public boolean typeMatch(Dynamic _dynamic) {
		if (!(_dynamic instanceof Dynamic_Array))
			return false;
		
		Dynamic_Array array = (Dynamic_Array) _dynamic;
		
		// Bounds are compared with nullEqual, so two unknown bounds match; templates are compared
		// only when both arrays still hold one.
		if (!Helpers.nullEqual(getBound().b, array.getBound().b))
			return false;
		
		/* Templates compare as the elements they stand for */
		
		Dynamic.Node subtemp = ((Dynamic.Branch) getDynamicNode()).get("!subtemp");
		Dynamic.Node otherSubtemp = ((Dynamic.Branch) array.getDynamicNode()).get("!subtemp");
		if (subtemp != null && otherSubtemp != null
				&& !subtemp.getDynamic().typeMatch(otherSubtemp.getDynamic()))
			return false;
		
		return membersMatch(this, array);
	}
	
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return false;
	}
	
	/**
	 * Returns the "!bound" parameter and its integer, or a pair of nulls when "!bound" is missing
	 * or not a Parameter_Value; the integer is null when the value gives none.
	 */
	public Pair<Parameter_Value, Integer> getBound() {
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get("!bound");
		if (node != null && node.getDynamic() instanceof Parameter_Value) {
			Parameter_Value param = (Parameter_Value) node.getDynamic();
			return new Pair<Parameter_Value, Integer>(param, param.getValue().getInteger());
		}
		return new Pair<Parameter_Value, Integer>(null, null);
	}
}
