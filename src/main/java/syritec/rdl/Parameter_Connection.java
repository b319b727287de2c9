/*
 * Links a parameter named by an identifier (the left side) with a parameter expression (the right
 * side), which it keeps as a child named "!right". Four constructors attach it under a terminal,
 * message, port or dynamic parent, and the matching copy overloads rebuild it under a new parent
 * of that kind, with childCopy bringing the children across. resolve works over repeated calls:
 * each side moves from Constructed to Scheduled to Done as the resolve table schedules and finds
 * it, and these states persist in fields between calls. Once both sides are Done, it checks that
 * both are Parameter_Value, unifies them and makes the right side the left's default parameter.
 */
package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

public class Parameter_Connection extends AbstractMessage implements Terminal {
	/**
	 * Progress of one side across resolve calls: Constructed before it is scheduled, Scheduled
	 * while waiting on the resolve table, Done once it has been found.
	 */
	private enum State {Constructed, Scheduled, Done};

	private final DynamicIdentifier originalLeft;
	/**
	 * A separate copy of the left identifier, because resolve sets and roots its base;
	 * originalLeft stays untouched for getLeft and for copies.
	 */
	private final DynamicIdentifier leftID;
	private       State             leftState = State.Constructed;
	private       State             rightState = State.Constructed;

	/**
	 * Set only by the Terminal.Branch constructor; the other constructors leave it null, so
	 * childCopy's terminal loop is skipped for them.
	 */
	private final Terminal.Node terminalNode;

	public Parameter_Connection(Terminal.Branch _parent, DynamicIdentifier _left,
			Parameter _right, Location _location,
			Indirect.Branch _original) {
		// Name and parent are null here because the terminal node built below carries them. The
		// proxy branch starts empty and is pointed back at this object on the next line, since
		// this cannot be passed inside the super call.
		super((String) null, (Dynamic.Branch) null, false, (Integer) null, _location, _original,
				new AbstractTerminal.ProxyBranch(null),
				(Port.Actual) null, false);
		((AbstractTerminal.ProxyBranch) getDynamicNode()).setTerminal(this);
		// Name is "UNNAMED_" plus the hex hash of the left identifier, the right's hash (0 when
		// null) and a random number. Parameter_Indirect skips nodes named "UNNAMED" or "!" when
		// choosing where to report an error.
		terminalNode = new AbstractTerminal.DefaultBranch("UNNAMED_" + Integer.toHexString(_left.hashCode()) +
				"_" + Integer.toHexString((_right == null) ? 0 : _right.hashCode()) +
				"_" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE)),
				_parent, 1, this); // No idea what refinement to put here, but it sort of works as an opaque interface.
		originalLeft = _left;
		leftID = new DynamicIdentifier(originalLeft);

		if (_right != null) {
			// Copies the right side by value under the name "!right" into this connection's own
			// node, where resolve and getRight look for it.
			_right.copy("!right", (Terminal.Branch) getTerminalNode(), _right.isOpaque(), _location, (Indirect.Branch) _right.getIndirectNode(), true);
		}
	}

	public Parameter_Connection(Message.Branch _parent, DynamicIdentifier _left,
			Parameter _right, Location _location,
			Indirect.Branch _original) {
		// Uses the same naming scheme as the terminal constructor, but here the name and parent go
		// straight to super.
		super("UNNAMED_" + Integer.toHexString(_left.hashCode()) +
				"_" + Integer.toHexString((_right == null) ? 0 : _right.hashCode()) +
				"_" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE)),
				_parent, false, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		terminalNode = null;
		((AbstractMessage.ProxyBranch) getDynamicNode()).setMessage(this);
		originalLeft = _left;
		leftID = new DynamicIdentifier(originalLeft);

		if (_right != null) {
			_right.copy("!right", (Message.Branch) getMessageNode(), _right.isOpaque(), _location, (Indirect.Branch) _right.getIndirectNode(), true);
		}
	}

	public Parameter_Connection(Port.Branch _parent, DynamicIdentifier _left,
			Parameter _right, Location _location,
			Indirect.Branch _original) {
		super("UNNAMED_" + Integer.toHexString(_left.hashCode()) +
				"_" + Integer.toHexString((_right == null) ? 0 : _right.hashCode()) +
				"_" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE)),
				_parent, false, 1, _location, _original, new AbstractPort.ProxyBranch(null), null, false);
		terminalNode = null;
		((AbstractPort.ProxyBranch) getDynamicNode()).setPort(this);
		originalLeft = _left;
		leftID = new DynamicIdentifier(originalLeft);

		if (_right != null) {
			_right.copy("!right", (Port.Branch) getPortNode(), _right.isOpaque(), _location, (Indirect.Branch) _right.getIndirectNode(), true);
		}
	}

	public Parameter_Connection(Dynamic.Branch _parent, DynamicIdentifier _left,
			Parameter _right, Location _location,
			Indirect.Branch _original) {
		// No proxy node is passed, so there is no back-link to set; the right side is copied into
		// the dynamic node.
		super("UNNAMED_" + Integer.toHexString(_left.hashCode()) +
				"_" + Integer.toHexString((_right == null) ? 0 : _right.hashCode()) +
				"_" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE)),
				_parent, false, 1, _location, _original, null, null, false);
		terminalNode = null;
		originalLeft = _left;
		leftID = new DynamicIdentifier(originalLeft);

		if (_right != null) {
			_right.copy("!right", (Dynamic.Branch) getDynamicNode(), _right.isOpaque(), _location, (Indirect.Branch) _right.getIndirectNode(), true);
		}
	}

	@Override // Terminal
	public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		Parameter_Connection retVal;
		// Passes null as the right side because the "!right" child arrives through childCopy with
		// the other children. _name and isOpaque are ignored, so the copy keeps a freshly
		// generated name.
		retVal = new Parameter_Connection(_parent,
				originalLeft,
				null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Message
	public Message copy(String _name, Message.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		Parameter_Connection retVal;
		retVal = new Parameter_Connection(_parent,
				originalLeft,
				null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Port
	public Message copy(String _name, Port.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		Parameter_Connection retVal;
		retVal = new Parameter_Connection(_parent,
				originalLeft,
				null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Dynamic
	public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		Parameter_Connection retVal;
		retVal = new Parameter_Connection(_parent,
				originalLeft,
				null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override // Static
	public Message copy(String _name, Static.Branch _parent, boolean _isAlias, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * When this has a terminal branch, each terminal child is copied into the copy's terminal node
	 * under the same key; the superclass then copies the remaining children.
	 */
	protected void childCopy(Parameter_Connection copy, boolean byValue) {
		if (getTerminalNode() instanceof Terminal.Branch) {
			for(Map.Entry<String, Terminal.Node> entry : (Terminal.Branch) getTerminalNode()) {
				entry.getValue().getTerminal().copy(entry.getKey(), (Terminal.Branch) copy.getTerminalNode(),
						entry.getValue().getTerminal().isOpaque(),
						entry.getValue().getTerminal().getLocation(),
						(Indirect.Branch) entry.getValue().getTerminal().getIndirectNode(),
						byValue);
			}
		}
		super.childCopy(copy, byValue);
	}

	@Override // Dynamic
	public void addDeclarationList(List declList) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal;
		
		retVal = true;

		if (isResolved()) return true;

		// Children, including "!right", are resolved only when callback is false.
		if (!callback) {
			if (!super.resolveChildren(resolveTable, markSet, general)) retVal = false;
		}

		// With no base given, the left name is looked up from the connection's parent, so it names
		// a sibling rather than something inside the connection.
		if (leftID.getBase() == null) leftID.setBase(getDynamicNode().getParent());
		leftID.rootBase();
		// Rebuilt on every call from this node plus "!right", so it always points at the copied
		// right side.
		DynamicIdentifier rightID = new DynamicIdentifier(getDynamicNode(), 0, null);
		rightID.add("!right");
		
		switch (leftState) {
		case Constructed: {
			// Schedule at least a presence resolve on the left side.
			if (resolveTable.schedule(leftID, this, markSet, ResolveTable.Stage.Exists, general, true) == null) {
				leftState = State.Scheduled;
			} else {
				leftState = State.Done;
			}
			break;
		}
		case Scheduled: {
			// Once the left side resolves, its default is removed (if it is a Parameter) so that
			// the connection can supply one below.
			Dynamic.Node leftNode = leftID.get();
			if (leftNode != null) {
				if (leftNode.getDynamic() instanceof Parameter) {
					((Parameter) leftNode.getDynamic()).removeDefault();
				}
				leftState = State.Done;
			}
			break;
		}
		}

		switch (rightState) {
		case Constructed: {
			// Schedule at least a presence resolve on the right side.
			rightID.rootBase();
			if (resolveTable.schedule(rightID, this, markSet, ResolveTable.Stage.Exists, general, true) == null) {
				rightState = State.Scheduled;
			} else {
				rightState = State.Done;
			}
			break;
		}
		case Scheduled: {
			Dynamic.Node right = rightID.get();
			// The right side counts as Done only once it is found and already resolved itself.
			if ((right != null) && right.getDynamic().isResolved()) {
				rightState = State.Done;
			}
			break;
		}
		}

		// Both checks run, so a call can log two BadParameterIdentifier messages, one per side.
		if (leftState.equals(State.Done) && rightState.equals(State.Done)) {
			Dynamic dynLeft;
			Dynamic dynRight;

			dynLeft = leftID.get().getDynamic();
			if (!(dynLeft instanceof Parameter_Value)) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("BadParameterIdentifier"), leftID, leftID.getBase().getLocation()));
				retVal = false;
			}

			dynRight = rightID.get().getDynamic();
			if (!(dynRight instanceof Parameter_Value)) {
				resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("BadParameterIdentifier"), rightID, rightID.getBase().getLocation()));
				retVal = false;
			}

			if (retVal) {
				// Really it does not matter which unifies with which.
				if (!((Parameter_Value) dynLeft).unify((Parameter_Value) dynRight, resolveTable)) {
					resolveTable.log(new DefaultMessage(getLocation(),
							new UnresolvedMessageClass("ParameterConnFail"),
							((Parameter_Value) dynLeft).getValue().getAsString(),
							((Parameter_Value) dynRight).getValue().getAsString()));
					retVal = false;
				}

				if (retVal) {
					((Parameter_Value) dynLeft).setDefParam((Parameter_Value) dynRight);
				}
			}

			// Called whenever both sides are Done, whether or not the checks passed.
			resolveComplete(resolveTable, markSet, general);
		}

		return retVal;
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		// A connection never matches or unifies with any other dynamic.
		return false;
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return false;
	}

	@Override // Terminal
	public Terminal.Node getTerminalNode() {
		return terminalNode;
	}

	@Override // Terminal
	public Terminal.Actual getTerminalActual() {
		return null; // Parameter_Connection is always a Refinement.
	}

	public DynamicIdentifier getLeft() {
		return originalLeft;
	}

	public Parameter getRight() {
		// Returns null when no "!right" child exists, for example when the connection was built
		// with a null right side and nothing has been copied in.
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get("!right");

		if (node == null) return null;

		return (Parameter) node.getDynamic();
	}
}
