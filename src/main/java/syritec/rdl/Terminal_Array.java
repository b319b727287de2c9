/*
 * Models an array terminal whose element type and length come from two parameter children,
 * !subtype and !bound, and expands it into indexed element children during resolution. Each
 * constructor links its proxy dynamic node and its Actual back to the new object, then attaches
 * copies of the given parameters. resolve runs two small state machines that schedule the subtype
 * and the bound through the ResolveTable. Once both are done, it copies a resolved element
 * template once per index as [0], [1] and so on, then drops the template. typeMatch and unify
 * compare two arrays first by bound and then child by child in order.
 */
package syritec.rdl;

import java.util.Map;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Helpers;
import syritec.util.Pair;

public class Terminal_Array extends AbstractTerminal
{
	/**
	 * Progress of scheduling one parameter: Constructed before the ResolveTable was asked,
	 * Scheduled while schedule returned null and the result is awaited, Done once schedule
	 * returned non-null or a later call found the scheduled node resolved.
	 */
	private enum State
	{
		Constructed,
		Scheduled,
		Done
	}

	/**
	 * Kept across repeated resolve calls, so schedule is only called for the bound while the state
	 * is still Constructed.
	 */
	private State boundState = State.Constructed;
	/**
	 * Same progression for !subtype, but it only advances on calls where general is set.
	 */
	private State subtypeState = State.Constructed;
	
	/**
	 * Builds an array under a terminal branch, with a parentless proxy branch. A copy of _bound
	 * becomes !bound, or a new Parameter_Value named !bound is built with the terminal node as
	 * parent when _bound is null. _terminal is copied as !subtype only when given.
	 */
	public Terminal_Array(String _name, Terminal.Branch _parent, Location _location, Indirect.Branch _original, Parameter _bound, Parameter _terminal)
	{
		// The proxy dynamic node and the Actual must point back at this object, which the two
		// casts below rely on the super constructor having stored the ProxyBranch and Actual
		// passed here.
		super(_name, _parent, 2, _location, _original, new ProxyBranch(null), true, new Actual());
		((ProxyLeaf)getDynamicNode()).setTerminal(this);
		((DefaultActual)getTerminalActual()).setTerminal(this);
		
		// attach _bound!
		if (_bound != null)
			_bound.copy("!bound", (Terminal.Branch)getTerminalNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch)_bound.getIndirectNode(), true);
		else
			new Parameter_Value("!bound", (Terminal.Branch)getTerminalNode(), _location, null, null);
		
		// attach _terminal!
		if (_terminal != null)
			_terminal.copy("!subtype", (Terminal.Branch)getTerminalNode(), _terminal.isOpaque(), _terminal.getLocation(), (Indirect.Branch)_terminal.getIndirectNode(), true);
	}

	/**
	 * Same as the first constructor but for a dynamic parent, which is also handed to the
	 * ProxyBranch.
	 */
	public Terminal_Array(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original, Parameter _bound, Parameter _terminal)
	{
		super(_name, _parent, 2, _location, _original, new ProxyBranch(_parent), true, new Actual());
		((ProxyLeaf)getDynamicNode()).setTerminal(this);
		((DefaultActual)getTerminalActual()).setTerminal(this);		
		
		// attach _bound!
		if (_bound != null)
			_bound.copy("!bound", (Terminal.Branch)getTerminalNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch)_bound.getIndirectNode(), true);
		else
			new Parameter_Value("!bound", (Terminal.Branch)getTerminalNode(), _location, null, null);
		
		// attach _terminal!
		if (_terminal != null)
			_terminal.copy("!subtype", (Terminal.Branch)getTerminalNode(), _terminal.isOpaque(), _terminal.getLocation(), (Indirect.Branch)_terminal.getIndirectNode(), true);
	}
	
	/**
	 * Variant for a static parent that also carries the alias flag; the proxy branch again has no
	 * parent.
	 */
	public Terminal_Array(String _name, Static.Branch _parent, boolean _isAlias, Location _location, Indirect.Branch _original, Parameter _bound, Parameter _terminal)
	{
		super(_name, _parent, _isAlias, 2, _location, _original, new ProxyBranch(null), true, new Actual());
		((ProxyLeaf)getDynamicNode()).setTerminal(this);
		((DefaultActual)getTerminalActual()).setTerminal(this);		
		
		// attach _bound!
		if (_bound != null)
			_bound.copy("!bound", (Terminal.Branch)getTerminalNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch)_bound.getIndirectNode(), true);
		else
			new Parameter_Value("!bound", (Terminal.Branch)getTerminalNode(), _location, null, null);
		
		// attach _terminal!
		if (_terminal != null)
			_terminal.copy("!subtype", (Terminal.Branch)getTerminalNode(), _terminal.isOpaque(), _terminal.getLocation(), (Indirect.Branch)_terminal.getIndirectNode(), true);		
	}
	
	/**
	 * The copy is built with no bound or subtype arguments, so its constructor makes a placeholder
	 * !bound; duplicateMembers is carried over and childCopy is then applied with byValue.
	 */
	public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue)
	{
		Terminal_Array retVal = new Terminal_Array(_name, _parent, _location, _original, null, null);
		retVal.duplicateMembers = duplicateMembers;
		
		childCopy(retVal, byValue);
		
		return retVal;
	}

	/**
	 * Dynamic-parent counterpart of the copy above.
	 */
	public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue)
	{
		Terminal_Array retVal = new Terminal_Array(_name, _parent, _location, _original, null, null);
		retVal.duplicateMembers = duplicateMembers;
		
		childCopy(retVal, byValue);
		
		return retVal;
	}

	/**
	 * Static-parent counterpart that also passes the alias flag.
	 */
	public Terminal copy(String _name, Static.Branch _parent, boolean _isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue)
	{
		Terminal_Array retVal = new Terminal_Array(_name, _parent, _isAlias, _location, _original, null, null);
		retVal.duplicateMembers = duplicateMembers;
		
		childCopy(retVal, byValue);
		
		return retVal;
	}

	/**
	 * Resolves in two phases and can run many times, also as a callback. Phase one, only with
	 * general set, schedules !subtype and, once it is done, attaches a copy of the subtype
	 * terminal as !subtemp. After the children are resolved, which is skipped on callback, phase
	 * two schedules !bound. When the bound is done and !subtemp exists, it replaces the template
	 * with copies named [0] up to [bound-1]. Returns false if any step failed.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general)
	{
		boolean retVal = true;
		
		// first resolve subtype...
		DynamicIdentifier subtypeID = new DynamicIdentifier(getDynamicNode(), 0, null);
		// The identifier names the !subtype child of this array's dynamic node; it is rebuilt on
		// every call, and only the Constructed case rebases it to the root before scheduling.
		subtypeID.add("!subtype");
		if (general)
		{
			switch (subtypeState)
			{
			case Constructed:
				subtypeID.rootBase();
				// A null result keeps the state in Scheduled until a later call finds the node
				// resolved; a non-null result moves straight to Done.
				if (resolveTable.schedule(subtypeID, this, markSet, ResolveTable.Stage.Complete, general, true) == null)
					subtypeState = State.Scheduled;
				else
					subtypeState = State.Done;
				break;
				
			case Scheduled:
				// Until the scheduled node exists and reports resolved, the state stays Scheduled
				// and the subtype is not read.
				Dynamic.Node subtype = subtypeID.get();
				if (subtype != null && subtype.getDynamic().isResolved())
					subtypeState = State.Done;
				break;

			default:
				break;
			}
		}
		// The template is attached only while no !subtemp child exists, so repeated calls do not
		// stack copies.
		if (subtypeState.equals(State.Done) && ((Terminal.Branch)getTerminalNode()).get("!subtemp") == null)
		{
			Pair<Parameter_Value, Terminal> subtypePair = getSubtype();
			
			// problem?
			if (subtypePair.a == null)
			{
				// A missing !subtype, or one that is not a Parameter_Value, fails the call, but is
				// only logged on general passes.
				if (general)
					resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("PluginInconsistentParameter"), "!subtype"));
				retVal = false;
			}
			
			// A parameter whose value yields no terminal is reported as UnresolvedTerminalType at
			// the parameter's own location.
			if (retVal && subtypePair.b == null)
			{
				if (general)
					resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedTerminalType"), subtypePair.a.getDynamicNode().getLocation()));
				retVal = false;
			}
			
			// attach subtemp
			if (retVal)
			{
				// The element template is copied by value under the name !subtemp and resolved at
				// once with callback and general both false.
				Terminal subtemp = subtypePair.b.copy("!subtemp", (Terminal.Branch)getTerminalNode(), subtypePair.b.isOpaque(), subtypePair.b.getLocation(), (Indirect.Branch)subtypePair.b.getIndirectNode(), true);
				
				// resolve the subtemp
				((AbstractDynamic)subtemp).resolve(resolveTable, markSet, false, false);
			}
		}
		
		// then resolve me...
		if (!callback)
			if (!super.resolveChildren(resolveTable, markSet, general))
				retVal = false;
		
		// An already resolved array returns here with the outcome of phase one and its children.
		if (isResolved())
			return retVal;
		
		DynamicIdentifier boundID = new DynamicIdentifier(getDynamicNode(), 0, null);
		boundID.add("!bound");
		// Unlike the subtype, the bound is scheduled whether or not general is set.
		switch (boundState)
		{
		case Constructed:
			boundID.rootBase();
			if (resolveTable.schedule(boundID, this, markSet, ResolveTable.Stage.Complete, general, true) == null)
				boundState = State.Scheduled;
			else
				boundState = State.Done;
			break;
			
		case Scheduled:
			Dynamic.Node bound = boundID.get();
			if (bound != null && bound.getDynamic().isResolved())
				boundState = State.Done;
			break;

		default:
			break;
		}
		// Expansion needs both a finished bound and an attached template; if phase one did not
		// attach !subtemp, this block and resolveComplete are not reached on this call.
		if (boundState.equals(State.Done) && ((Terminal.Branch)getTerminalNode()).get("!subtemp") != null)
		{
			Pair<Parameter_Value, Integer> boundPair = getBound();
			
			// problem?
			if (boundPair.a == null)
			{
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("PluginInconsistentParameter"), "!bound"));
				retVal = false;
			}
			
			// getBound gives (null, null) when !bound is absent or not a Parameter_Value, so a
			// null integer here is reported as UnresolvedArrayBound.
			if (retVal && boundPair.b == null)
			{
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedArrayBound"), boundPair.a.getDynamicNode().getLocation()));
				retVal = false;
			}
			// Only positive bounds pass; a bound of 0 or -3 is logged as ArrayBound with that
			// value.
			if (retVal && boundPair.b <= 0)
			{
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("ArrayBound"), boundPair.b));
				retVal = false;
			}
			
			// copy the subtemp once per index, then remove !subtype and !subtemp
			if (retVal && general)
			{
				Terminal subtemp = ((Terminal.Branch)getTerminalNode()).get("!subtemp").getTerminal();
				// For a bound of 3 this creates children [0], [1] and [2], each copied with
				// byValue false and resolved straight away. A copy that is not an AbstractDynamic
				// goes through the Dynamic resolve with the table's config and map flag.
				for (int i = 0; i < boundPair.b; i++)
				{
					Dynamic copy = (Dynamic) subtemp.copy("[" + i + "]", (Terminal.Branch)getTerminalNode(), subtemp.isOpaque(), subtemp.getLocation(), (Indirect.Branch)subtemp.getIndirectNode(), false);
					
					if (copy instanceof AbstractDynamic)
					{
						if (!((AbstractDynamic)copy).resolve(resolveTable, markSet, false, general))
							retVal = false;
					}
					else
					{
						if (!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap()))
							retVal = false;
					}
				}
				
				((Terminal.Branch)getTerminalNode()).remove("!subtype");
				// After the loop, !subtype and !subtemp are removed from the terminal node and the
				// template is handed to kill on the ResolveTable.
				resolveTable.kill(subtemp);
				((Terminal.Branch)getTerminalNode()).remove("!subtemp");
			}
			
			// resolveComplete is called whenever this block is entered, whether or not the
			// expansion ran or succeeded.
			resolveComplete(resolveTable, markSet, general);
		}
		
		return retVal;
	}
		
	/**
	 * A definite namedMatch answer is returned as is. Otherwise two arrays match when their bound
	 * integers are equal or both null and their UnifyFilter children pair up in order with equal
	 * names and matching types. Indirect terminals and messages are asked to match against this
	 * array instead, and anything else fails.
	 */
	@Override
	public boolean typeMatch(Dynamic _dynamic)
	{
		if (_dynamic instanceof Terminal_Array)
		{
			Boolean named = namedMatch(_dynamic);
			if (named != null)
				return named;
			
			Terminal_Array terminal = (Terminal_Array)_dynamic;
					
			if (!Helpers.nullEqual(getBound().b, terminal.getBound().b))
				return false;
			
			// The iterator walks both filtered child lists side by side; a null on either side is
			// taken as unequal child counts and fails the match.
			Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> i = new Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>>(new UnifyFilter<String, Terminal.Node>((Terminal.Branch)getTerminalNode()), new UnifyFilter<String, Terminal.Node>((Terminal.Branch)terminal.getTerminalNode()));
			while(i.hasNext())
			{
				Pair<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> pair = i.next();
				
				if (pair.a == null || pair.b == null)
					return false;
				
				if (!pair.a.getKey().equals(pair.b.getKey()))
					return false;
				
				if (!pair.a.getValue().getTerminal().typeMatch(pair.b.getValue().getTerminal()))
					return false;		
			}
			
			return true;
		}
		else if ((_dynamic instanceof Message_Indirect) || (_dynamic instanceof Terminal_Indirect))
			return _dynamic.typeMatch(this);
		
		return false;
	}
	
	/**
	 * Unlike typeMatch, a true namedMatch does not end early: only false fails at once, and the
	 * bounds and children are still unified. Each failed child comparison logs a message naming
	 * the field and both locations and returns false. Indirect kinds are unified from their side.
	 */
	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable)
	{
		if (_dynamic instanceof Terminal_Array)
		{
			Boolean named = namedMatch(_dynamic);
			if (named != null && !named)
				return false;
			
			Terminal_Array terminal = (Terminal_Array)_dynamic;
					
			Pair<Parameter_Value, Integer> left = getBound(), right = terminal.getBound();
			
			// supply an empty bound parameter where one is missing
			if (left.a == null)
				left.a = new Parameter_Value("!bound", (Terminal.Branch) getTerminalNode(), null, null, null);
			if (right.a == null)
				right.a = new Parameter_Value("!bound", (Terminal.Branch) terminal.getTerminalNode(), null, null, null);			
			
			// The bound parameters are unified before any child, so a bound conflict returns false
			// without a message from this method.
			if (!left.a.unify(right.a, resolveTable))
				return false;
			
			// index counts paired children from 1 for IncompatibleTerminalFieldNum; if the second
			// pair's names differ, the message carries 2 with both names.
			int index = 1;
			Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> i = new Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>>(new UnifyFilter<String, Terminal.Node>((Terminal.Branch)getTerminalNode()), new UnifyFilter<String, Terminal.Node>((Terminal.Branch)terminal.getTerminalNode()));
			while(i.hasNext())
			{
				Pair<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> pair = i.next();
				
				// A missing left entry means the other array has an extra field, reported by its
				// name with the other array's location first.
				if (pair.a == null)
				{
					resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleTerminalFieldExist"), pair.b.getKey(), _dynamic.getDynamicNode().getLocation(), getDynamicNode().getLocation()));
					return false;
				}
				if (pair.b == null)
				{
					resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleTerminalFieldExist"), pair.a.getKey(), getDynamicNode().getLocation(), _dynamic.getDynamicNode().getLocation()));
					return false;
				}
				
				if (!pair.a.getKey().equals(pair.b.getKey()))
				{
					resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleTerminalFieldNum"), Integer.toString(index), getDynamicNode().getLocation(), pair.a.getKey(), _dynamic.getDynamicNode().getLocation(), pair.b.getKey()));
					return false;
				}
				
				if (!pair.a.getValue().getTerminal().unify(pair.b.getValue().getTerminal(), resolveTable))
				{
					resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleTerminalField"), pair.a.getKey(), getDynamicNode().getLocation(), _dynamic.getDynamicNode().getLocation()));
					return false;
				}
				
				index++;
			}
			
			return true;
		}
		else if ((_dynamic instanceof Message_Indirect) || (_dynamic instanceof Terminal_Indirect))
			return _dynamic.unify(this, resolveTable);
		
		return false;
	}
	
	/**
	 * Looks up the !bound child; an absent node or one that is not a Parameter_Value gives (null,
	 * null), otherwise the parameter paired with its value's integer.
	 */
	@SuppressWarnings("unchecked")
	public Pair<Parameter_Value, Integer> getBound()
	{
		Terminal.Node node = ((Terminal.Branch)getTerminalNode()).get("!bound");
		if (node != null && node.getTerminal() instanceof Parameter_Value)
		{
			Parameter_Value param = (Parameter_Value) node.getTerminal();
			return new Pair<Parameter_Value, Integer>(param, param.getValue().getInteger());
		}
		return new Pair<Parameter_Value, Integer>(null, null);
	}
	
	/**
	 * Returns the !subtype parameter with the terminal its value denotes, or (null, null) if it is
	 * absent or not a Parameter_Value. A value holding a static identifier is put into a fresh
	 * Parameter_Value and wrapped in a new Terminal_Indirect named !subtype under this array's
	 * terminal node. Otherwise the value's own terminal is used, and resolve treats a null one as
	 * unresolved.
	 */
	@SuppressWarnings("unchecked")
	private Pair<Parameter_Value, Terminal> getSubtype()
	{
		Terminal.Node node = ((Terminal.Branch)getTerminalNode()).get("!subtype");
		if (node != null && node.getTerminal() instanceof Parameter_Value)
		{
			Parameter_Value param = (Parameter_Value) node.getTerminal();
			Value value = param.getValue();
			
			// a static identifier is wrapped in an indirect terminal
			if (value.getStaticIdentifier() != null)
			{
				// Built with null name, parent, location and original, only to carry the value
				// into the indirect terminal.
				Parameter newParam = new Parameter_Value((String)null, (Terminal.Branch)null, (Location)null, (Indirect.Branch)null, (Value)null);
				newParam.setValue(value);
				return new Pair<Parameter_Value, Terminal>(param, new Terminal_Indirect("!subtype", (Terminal.Branch) getTerminalNode(), param.getLocation(), null, newParam));
			}
			else
				return new Pair<Parameter_Value, Terminal>(param, value.getTerminal());
		}
		return new Pair<Parameter_Value, Terminal>(null, null);
	}
	
	/**
	 * The array's children count as connected when every child not named with a leading ! or $ is
	 * itself connected; an array whose only child is !bound therefore counts as connected.
	 */
	protected static class Actual extends DefaultActual
	{
		@Override
		boolean childrenConnected()
		{
			for (Map.Entry<String, Terminal.Node> e : (Terminal.Branch)terminal.getTerminalNode())
			{
				// skip parameters
				if (e.getKey().charAt(0) == '!' || e.getKey().charAt(0) == '$' || ((DefaultActual)e.getValue().getTerminal().getTerminalActual()).childrenConnected())
					continue;
				
				return false;
			}
			
			return true;
		}
	}
}
