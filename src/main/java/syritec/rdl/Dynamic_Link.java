package syritec.rdl;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * A link declared in a platform: the terminals connected to it form
 * its terminal group.
 */
public class Dynamic_Link extends AbstractDynamic {
	private final List<Terminal> terminalGroup = new Vector<Terminal>(2);
	
	public Dynamic_Link(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, null, _location, _original, null);
	}
	
	public Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		return new Dynamic_Link(_name, _parent, _location, _original);
	}
	
	public Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		throw new UnsupportedOperationException("Cannot create a link which is rooted at a static leaf!");
	}
	
	public Collection<Terminal> getTerminalGroup() {
		return terminalGroup;
	}
	
	/**
	 * Adds a terminal to the group; it must match the type of the
	 * terminals connected before.
	 */
	public boolean connect(Terminal _terminal, ResolveTable resolveTable) {
		if (!terminalGroup.isEmpty() && !terminalGroup.get(0).typeMatch(_terminal)) {
			resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(),
					new UnresolvedMessageClass("LinkTypeMismatch"),
					_terminal.getDynamicNode().getLocation(),
					terminalGroup.get(0).getDynamicNode().getLocation()));
			return false;
		}
		
		terminalGroup.add(_terminal);
		return true;
	}
	
	/**
	 * Puts a resolved copy of a terminal in the place of the terminal.
	 */
	public void replace(Terminal oldTerminal, Terminal newTerminal) {
		int index = terminalGroup.indexOf(oldTerminal);
		if (index >= 0)
			terminalGroup.set(index, newTerminal);
	}
	
	public boolean typeMatch(Dynamic _dynamic) {
		return _dynamic instanceof Dynamic_Link;
	}
	
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return false;
	}
}
