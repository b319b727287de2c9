/*
 * Models an array message whose element type and length come from two hidden parameter children,
 * "!subtype" and "!bound", kept in the message branch beside the elements. Each constructor
 * attaches those parameters, and resolve then drives two small state machines: the subtype is
 * scheduled and copied into a "!subtemp" template, and the bound is scheduled and checked. Once
 * both are settled, the template is cloned once per element as "(0)", "(1)", and so on, and the
 * helper entries are removed. After finish succeeds, MessageActual sums the widths of the
 * elements. typeMatch and unify compare two arrays by bound and then element by element.
 */
package syritec.rdl;

import java.util.Map;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Helpers;
import syritec.util.Pair;

public class Message_Array extends AbstractMessage implements Port_Array {

	/**
	 * Tracks scheduling of the "!bound" parameter across repeated resolve calls; it only moves
	 * forward from Constructed to Scheduled to Done.
	 */
	private State boundState;
	/**
	 * Tracks scheduling of the "!subtype" parameter in the same way, but it only advances on calls
	 * where general is true.
	 */
	private State subtypeState;

	/**
	 * Size summary built once in finish from the element children present at that point.
	 */
	protected static class MessageActual implements Message.Actual {

		private final int maxDataWidth;
		private final int maxTagWidth;
		private final boolean isVariableWidth;
		private final Message_Array message;

		protected MessageActual(final Message_Array _message) {
			message = _message;
			int _maxDataWidth = 0;
			int _maxTagWidth = 0;
			boolean _isVariableWidth = false;
			for (final Map.Entry<String, Message.Node> entry : (Message.Branch) message.getMessageNode()) {
				// Keys starting with "!" are the helper parameters ("!bound", "!subtype",
				// "!subtemp"), not elements, so they add no width.
				if (entry.getKey().startsWith("!")) {
					continue;
				}
				final Message.Actual actual = entry.getValue().getMessage().getMessageActual();
				if (actual == null) {
					continue;
				}
				// Data widths always add up, but tag widths add up only for variable-width
				// elements; one variable element makes the whole array variable. Example: three
				// fixed elements of width 8 give data 24, tag 0, not variable.
				_maxDataWidth += actual.getMaxDataWidth();
				if (actual.isVariableWidth()) {
					_maxTagWidth += actual.getMaxTagWidth();
					_isVariableWidth = true;
				}
			}
			maxDataWidth = _maxDataWidth;
			maxTagWidth = _maxTagWidth;
			isVariableWidth = _isVariableWidth;
		}

		@Override
		public Message getMessage() {
			return message;
		}

		@Override
		public int getMaxDataWidth() {
			return maxDataWidth;
		}

		@Override
		public int getMaxTagWidth() {
			return maxTagWidth;
		}

		@Override
		public boolean isVariableWidth() {
			return isVariableWidth;
		}

	}

	/**
	 * Port-side actual carrying the covariant and optional flags; the port constructors link it
	 * back to this message after super returns.
	 */
	protected static class PortActual extends AbstractMessage.DefaultActual {

		public PortActual(final boolean _isCovariant, final boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

	}

	/**
	 * Constructor for an array under a message branch. A given bound is copied in as "!bound";
	 * otherwise an empty Parameter_Value takes that name, so "!bound" is present from the start.
	 * "!subtype" is added only when a message parameter is given.
	 */
	public Message_Array(final String _name, final Message.Branch _parent, final boolean _isOpaque, final Location _location, final Indirect.Branch _original,
			final Parameter _bound, final Parameter _message) {
		super(_name, _parent, _isOpaque, 2, _location, _original, new ProxyBranch(null), true);
		boundState = State.Constructed;
		subtypeState = State.Constructed;
		((ProxyBranch) getDynamicNode()).setMessage(this);
		if (_bound != null) {
			_bound.copy("!bound", (Message.Branch) getMessageNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		} else {
			new Parameter_Value("!bound", (Message.Branch) getMessageNode(), _location, null, null);
		}
		if (_message != null) {
			_message.copy("!subtype", (Message.Branch) getMessageNode(), _message.isOpaque(), _message.getLocation(), (Indirect.Branch) _message.getIndirectNode(), true);
		}
	}

	/**
	 * Port-parent variant; besides the proxy node it also binds the PortActual to this instance.
	 */
	public Message_Array(final String _name, final Port.Branch _parent, final boolean _isOpaque, final Location _location, final Indirect.Branch _original,
			final boolean _isCovariant, final boolean _isOptional, final Parameter _bound, final Parameter _message) {
		super(_name, _parent, _isOpaque, 2, _location, _original, new ProxyBranch(null), new PortActual(_isCovariant, _isOptional), true);
		boundState = State.Constructed;
		subtypeState = State.Constructed;
		((ProxyBranch) getDynamicNode()).setMessage(this);
		((DefaultActual) getPortActual()).setMessage(this);
		if (_bound != null) {
			_bound.copy("!bound", (Message.Branch) getMessageNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		} else {
			new Parameter_Value("!bound", (Message.Branch) getMessageNode(), _location, null, null);
		}
		if (_message != null) {
			_message.copy("!subtype", (Message.Branch) getMessageNode(), _message.isOpaque(), _message.getLocation(), (Indirect.Branch) _message.getIndirectNode(), true);
		}
	}

	/**
	 * Unlike the other variants, this one passes the dynamic parent to its ProxyBranch instead of
	 * null.
	 */
	public Message_Array(final String _name, final Dynamic.Branch _parent, final boolean _isOpaque, final Location _location, final Indirect.Branch _original,
			final boolean _isCovariant, final boolean _isOptional, final Parameter _bound, final Parameter _message) {
		super(_name, _parent, _isOpaque, 2, _location, _original, new ProxyBranch(_parent), new PortActual(_isCovariant, _isOptional), true);
		boundState = State.Constructed;
		subtypeState = State.Constructed;
		((ProxyBranch) getDynamicNode()).setMessage(this);
		((DefaultActual) getPortActual()).setMessage(this);
		if (_bound != null) {
			_bound.copy("!bound", (Message.Branch) getMessageNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		} else {
			new Parameter_Value("!bound", (Message.Branch) getMessageNode(), _location, null, null);
		}
		if (_message != null) {
			_message.copy("!subtype", (Message.Branch) getMessageNode(), _message.isOpaque(), _message.getLocation(), (Indirect.Branch) _message.getIndirectNode(), true);
		}
	}

	/**
	 * Static-parent variant, which additionally carries the alias flag to the superclass.
	 */
	public Message_Array(final String _name, final Static.Branch _parent, final boolean _isAlias, final boolean _isOpaque, final Location _location,
			final Indirect.Branch _original, final Parameter _bound, final Parameter _message) {
		super(_name, _parent, _isAlias, _isOpaque, 2, _location, _original, new ProxyBranch(null), true);
		boundState = State.Constructed;
		subtypeState = State.Constructed;
		((ProxyBranch) getDynamicNode()).setMessage(this);
		if (_bound != null) {
			_bound.copy("!bound", (Message.Branch) getMessageNode(), _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		} else {
			new Parameter_Value("!bound", (Message.Branch) getMessageNode(), _location, null, null);
		}
		if (_message != null) {
			_message.copy("!subtype", (Message.Branch) getMessageNode(), _message.isOpaque(), _message.getLocation(), (Indirect.Branch) _message.getIndirectNode(), true);
		}
	}

	/**
	 * May run many times. The per-parameter state fields remember progress between calls, and the
	 * "!subtemp" child marks that the subtype has already been copied. Errors are logged to the
	 * table and turn the result false.
	 */
	@Override
	public boolean resolve(final ResolveTable resolveTable, final Set<String> markSet, final boolean callback, final boolean general) {
		boolean retVal = true;
		// Identifier of this node's "!subtype" child, used both to schedule it and to look it up
		// later.
		final DynamicIdentifier subtypeID = new DynamicIdentifier(getDynamicNode(), 0, null);
		subtypeID.add("!subtype");
		if (general) {
			switch (subtypeState) {
			case Constructed:
				subtypeID.rootBase();
				// A null result from schedule means resolution must wait, so the next call polls
				// in Scheduled; any other result counts as done at once.
				if (resolveTable.schedule(subtypeID, this, markSet, ResolveTable.Stage.Complete, general, true) == null) {
					subtypeState = State.Scheduled;
				} else {
					subtypeState = State.Done;
				}
				break;
			case Scheduled:
				// Waiting ends only when the child exists and reports itself resolved; otherwise
				// the state stays Scheduled for a later call.
				final Dynamic.Node subtype = subtypeID.get();
				if (subtype != null) {
					if (subtype.getDynamic().isResolved()) {
						subtypeState = State.Done;
					}
				}
				break;
			default:
				break;
			}
		}
		// The missing "!subtemp" guard makes the template copy happen only once, even though
		// resolve is re-entered.
		if (subtypeState.equals(State.Done) && ((Message.Branch) getMessageNode()).get("!subtemp") == null) {
			final Pair<Parameter_Value, Message> subtypePair = getSubtype();
			// Pair a is null when no "!subtype" Parameter_Value exists; b is null when its value
			// is neither a static identifier nor a message port.
			if (subtypePair.a == null) {
				if (general) {
					resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("PluginInconsistentParameter"), "!subtype"));
				}
				retVal = false;
			}
			if (retVal && subtypePair.b == null) {
				if (general) {
					resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedMessageType"), subtypePair.a.getDynamicNode().getLocation()));
				}
				retVal = false;
			}
			// The template is resolved with callback and general both false, so it is prepared
			// only and does not schedule work of its own.
			if (retVal) {
				final Message subtemp = subtypePair.b.copy("!subtemp", (Message.Branch) getMessageNode(), subtypePair.b.isOpaque(), subtypePair.b.getLocation(),
						(Indirect.Branch) subtypePair.b.getIndirectNode(), true);
				((AbstractDynamic) subtemp).resolve(resolveTable, markSet, false, false);
			}
		}
		// Children are resolved only on direct calls, not when the resolve table calls back.
		if (!callback) {
			if (!super.resolveChildren(resolveTable, markSet, general)) {
				retVal = false;
			}
		}
		// Once this node is resolved, the bound and element steps below have already run.
		if (isResolved()) {
			return retVal;
		}
		final DynamicIdentifier boundID = new DynamicIdentifier(getDynamicNode(), 0, null);
		boundID.add("!bound");
		switch (boundState) {
		case Constructed:
			boundID.rootBase();
			// The bound is scheduled only when the table can test it or is in map mode; otherwise
			// it counts as done at once and its current value is used.
			if (resolveTable.test(boundID, ResolveTable.Stage.Complete) != null || resolveTable.isMap()) {
				if (resolveTable.schedule(boundID, this, markSet, ResolveTable.Stage.Complete, general, true) == null) {
					boundState = State.Scheduled;
				} else {
					boundState = State.Done;
				}
			} else {
				boundState = State.Done;
			}
			break;
		case Scheduled:
			final Dynamic.Node bound = boundID.get();
			if (bound != null) {
				if (bound.getDynamic().isResolved()) {
					boundState = State.Done;
				}
			}
			break;
		default:
			break;
		}
		// Elements need both a settled bound and an existing template, so this waits for the
		// subtype branch above.
		if (boundState.equals(State.Done) && ((Message.Branch) getMessageNode()).get("!subtemp") != null) {
			final Pair<Parameter_Value, Integer> boundPair = getBound();
			if (boundPair.a == null) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("PluginInconsistentParameter"), "!bound"));
				retVal = false;
			}
			// A missing integer bound is an error only in map mode or when the parameter has no
			// default; otherwise one element is built.
			if (retVal && boundPair.b == null && (resolveTable.isMap() || boundPair.a.getDefParam() == null)) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedArrayBound"), boundPair.a.getDynamicNode().getLocation()));
				retVal = false;
			}
			// Zero or negative bounds are rejected, so at least one element always exists when the
			// loop runs.
			if (retVal && boundPair.b != null && boundPair.b.intValue() <= 0) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("ArrayBound"), boundPair.b));
				retVal = false;
			}
			if (retVal && general) {
				final Message subtemp = ((Message.Branch) getMessageNode()).get("!subtemp").getMessage();
				// Example: a bound of 3 gives children "(0)", "(1)" and "(2)"; an accepted null
				// bound gives just "(0)".
				int max = 1;
				if (boundPair.b != null) {
					max = boundPair.b.intValue();
				}
				for (int i = 0; i < max; i++) {
					final Dynamic copy = subtemp.copy("(" + i + ")", (Message.Branch) getMessageNode(), subtemp.isOpaque(), subtemp.getLocation(),
							(Indirect.Branch) subtemp.getIndirectNode(), false);
					if (copy instanceof AbstractDynamic) {
						if (!((AbstractDynamic) copy).resolve(resolveTable, markSet, false, general)) {
							retVal = false;
						}
					} else {
						// Non-AbstractDynamic copies go through the general resolve with the
						// table's config and map flag.
						if (!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap())) {
							retVal = false;
						}
					}
				}
				((Message.Branch) getMessageNode()).remove("!subtype");
				// The subtype parameter and the template are dropped once the elements exist, so a
				// later call finds no "!subtemp" and skips this block.
				resolveTable.kill(subtemp);
				((Message.Branch) getMessageNode()).remove("!subtemp");
			}
			// Runs whenever the bound is done and the template exists, whether or not the checks
			// above passed.
			resolveComplete(resolveTable, markSet, general);
		}
		return retVal;
	}

	/**
	 * Widths are measured only after a successful finish, when the element children are in place.
	 */
	@Override
	public boolean finish(final ResolveTable resolveTable) {
		final boolean retVal = super.finish(resolveTable);
		if (retVal) {
			messageActual = new MessageActual(this);

		}
		return retVal;
	}

	/**
	 * Each copy passes null bound and message parameters, so the constructor gives it a fresh
	 * empty "!bound". The rest of its contents comes through childCopy, and duplicateMembers is
	 * shared directly.
	 */
	@Override
	public Message copy(final String _name, final Message.Branch _parent, final boolean _isOpaque, final Location _location, final Indirect.Branch _original,
			final boolean byValue) {
		final Message_Array retVal = new Message_Array(_name, _parent, _isOpaque, _location, _original, null, null);
		retVal.duplicateMembers = duplicateMembers;
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Message copy(final String _name, final Port.Branch _parent, final boolean _isOpaque, final Location _location, final Indirect.Branch _original,
			final boolean byValue) {
		// Without a port actual, the copy defaults to covariant and not optional.
		final Message_Array retVal = new Message_Array(_name, _parent, _isOpaque, _location, _original,
				getPortActual() == null ? true : getPortActual().isCovariant(), getPortActual() == null ? false : getPortActual().isOptional(), null, null);
		retVal.duplicateMembers = duplicateMembers;
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Message copy(final String _name, final Dynamic.Branch _parent, final boolean _isOpaque, final Location _location, final Indirect.Branch _original,
			final boolean byValue) {
		final Message_Array retVal = new Message_Array(_name, _parent, _isOpaque, _location, _original,
				getPortActual() == null ? true : getPortActual().isCovariant(), getPortActual() == null ? false : getPortActual().isOptional(), null, null);
		retVal.duplicateMembers = duplicateMembers;
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Message copy(final String _name, final Static.Branch _parent, final boolean _isAlias, final boolean _isOpaque, final Location _location,
			final Indirect.Branch _original, final boolean byValue) {
		final Message_Array retVal = new Message_Array(_name, _parent, _isAlias, _isOpaque, _location, _original, null, null);
		retVal.duplicateMembers = duplicateMembers;
		childCopy(retVal, byValue);
		return retVal;
	}

	/**
	 * Indirect types are matched by reversing the call so they can handle the comparison. A
	 * non-null named result decides the match outright; otherwise integer bounds must agree and
	 * the filtered children must pair up in order.
	 */
	@Override
	public boolean typeMatch(final Dynamic _dynamic) {
		if (!(_dynamic instanceof Message_Array)) {
			if (_dynamic instanceof Message_Indirect || _dynamic instanceof Port_Indirect) {
				return _dynamic.typeMatch(this);
			}
			return false;
		}
		final Boolean named = namedMatch(_dynamic);
		if (named != null) {
			return named;
		}
		final Message_Array message = (Message_Array) _dynamic;
		if (!Helpers.nullEqual(getBound().b, message.getBound().b)) {
			return false;
		}
		Pair.Iterator<Map.Entry<String, Message.Node>, Map.Entry<String, Message.Node>> i;
		for (i = new Pair.Iterator<Map.Entry<String, Message.Node>, Map.Entry<String, Message.Node>>(new UnifyFilter<String, Message.Node>((Message.Branch) getMessageNode()),
				new UnifyFilter<String, Message.Node>((Message.Branch) message.getMessageNode())); i.hasNext();) {
			final Pair<Map.Entry<String, Message.Node>, Map.Entry<String, Message.Node>> pair = i.next();
			// The paired iterator yields null on one side when one list is longer, so differing
			// element counts fail here.
			if (pair.a == null || pair.b == null) {
				return false;
			}
			if (!pair.a.getKey().equals(pair.b.getKey())) {
				return false;
			}
			if (!pair.a.getValue().getMessage().typeMatch(pair.b.getValue().getMessage())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike typeMatch, a positive named match does not end the check. Only a negative one returns
	 * early, and the structural unification below still runs.
	 */
	@Override
	public Boolean unify(final Dynamic _dynamic, final ResolveTable resolveTable) {
		if (!(_dynamic instanceof Message_Array)) {
			if (_dynamic instanceof Message_Indirect || _dynamic instanceof Port_Indirect) {
				return _dynamic.unify(this, resolveTable);
			}
			return false;
		}
		final Boolean named = namedMatch(_dynamic);
		if (named != null) {
			if (!named) {
				return named;
			}
		}
		final Message_Array message = (Message_Array) _dynamic;
		final Pair<Parameter_Value, Integer> left = getBound();
		final Pair<Parameter_Value, Integer> right = message.getBound();
		// A missing bound on either side gets a placeholder "!bound" in that side's message
		// branch, so the two bound parameters can always be unified.
		if (left.a == null) {
			left.a = new Parameter_Value("!bound", (Message.Branch) getMessageNode(), null, null, null);
		}
		if (right.a == null) {
			right.a = new Parameter_Value("!bound", (Message.Branch) message.getMessageNode(), null, null, null);
		}
		if (!left.a.unify(right.a, resolveTable)) {
			return false;
		}
		// One-based position of the current field, used only in the IncompatibleMsgFieldNum
		// message.
		int index = 1;
		for (Pair.Iterator<Map.Entry<String, Message.Node>, Map.Entry<String, Message.Node>> i = new Pair.Iterator<Map.Entry<String, Message.Node>, Map.Entry<String, Message.Node>>(
				new UnifyFilter<String, Message.Node>((Message.Branch) getMessageNode()), new UnifyFilter<String, Message.Node>((Message.Branch) message.getMessageNode())); i.hasNext();) {
			final Pair<Map.Entry<String, Message.Node>, Map.Entry<String, Message.Node>> pair = i.next();
			// Each mismatch logs a message that names both locations, in left/right order, before
			// returning false.
			if (pair.a == null) {
				resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleMsgFieldExist"), pair.b.getKey(), _dynamic
						.getDynamicNode().getLocation(), getDynamicNode().getLocation()));
				return false;
			}
			if (pair.b == null) {
				resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleMsgFieldExist"), pair.a.getKey(),
						getDynamicNode().getLocation(), _dynamic.getDynamicNode().getLocation()));
				return false;
			}
			if (!pair.a.getKey().equals(pair.b.getKey())) {
				resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleMsgFieldNum"), Integer.toString(index),
						getDynamicNode().getLocation(), pair.a.getKey(), _dynamic.getDynamicNode().getLocation(), pair.b.getKey()));
				return false;
			}
			if (!pair.a.getValue().getMessage().unify(pair.b.getValue().getMessage(), resolveTable)) {
				resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("IncompatibleMsgField"), pair.a.getKey(), getDynamicNode()
						.getLocation(), _dynamic.getDynamicNode().getLocation()));
				return false;
			}
			++index;
		}
		return true;
	}

	/**
	 * Pair b is the parameter's integer value; a is null when there is no "!bound"
	 * Parameter_Value, and then b is null too.
	 */
	public Pair<Parameter_Value, Integer> getBound() {
		final Message.Node node = ((Message.Branch) getMessageNode()).get("!bound");
		if (node != null && node.getMessage() instanceof Parameter_Value) {
			final Parameter_Value param = (Parameter_Value) node.getMessage();
			return new Pair<Parameter_Value, Integer>(param, param.getValue().getInteger());
		}
		return new Pair<Parameter_Value, Integer>(null, null);
	}

	/**
	 * Turns the "!subtype" parameter into a message. A static identifier is wrapped in a new
	 * Message_Indirect through a detached Parameter_Value holding the same value; a port value
	 * that is a Message is used directly; anything else yields a null message.
	 */
	private Pair<Parameter_Value, Message> getSubtype() {
		final Message.Node node = ((Message.Branch) getMessageNode()).get("!subtype");
		if (node != null && node.getMessage() instanceof Parameter_Value) {
			final Parameter_Value param = (Parameter_Value) node.getMessage();
			final Value value = param.getValue();
			if (value.getStaticIdentifier() != null) {
				final Parameter newParam = new Parameter_Value((String) null, (Message.Branch) null, (Location) null, (Indirect.Branch) null, (Value) null);
				newParam.setValue(value);
				return new Pair<Parameter_Value, Message>(param, new Message_Indirect("!subtype", (Message.Branch) getMessageNode(), true, param.getLocation(), null, newParam));
			} else if (value.getPort() instanceof Message) {
				return new Pair<Parameter_Value, Message>(param, (Message) value.getPort());
			} else {
				return new Pair<Parameter_Value, Message>(param, null);
			}
		} else {
			return new Pair<Parameter_Value, Message>(null, null);
		}
	}

	/**
	 * Shared progress steps for both parameters: not yet scheduled, waiting on the table, and
	 * settled.
	 */
	private enum State {

		Constructed, Scheduled, Done;

	}

}
