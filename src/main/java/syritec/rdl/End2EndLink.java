package syritec.rdl;

import java.util.List;
import java.util.Vector;

/**
 * The leaf terminals joined end to end through the links of the
 * platform hierarchy.  Each joined terminal keeps it in its actual.
 */
public class End2EndLink {
	private final List<Terminal> terminals;

	public End2EndLink(int size) {
		terminals = new Vector<Terminal>(size);
	}

	/**
	 * @return the number of terminals joined.
	 */
	public int size() {
		return terminals.size();
	}

	/**
	 * Joins a terminal to the end to end link of a link's terminal group:
	 * the one a terminal of the group is joined to already, or a new one.
	 * The end to end links the other terminals of the group hold are merged into it.
	 */
	public static void connect(Dynamic_Link link, Terminal terminal) {
		End2EndLink end2EndLink = null;
		for (Terminal other : link.getTerminalGroup())
			if (end2EndLink == null)
				end2EndLink = ((AbstractTerminal.DefaultActual) other.getTerminalActual()).end2EndLink;
			else if (((AbstractTerminal.DefaultActual) other.getTerminalActual()).end2EndLink != null)
				connect(end2EndLink, other);
		if (end2EndLink == null)
			end2EndLink = new End2EndLink(link.getTerminalGroup().size());
		connect(end2EndLink, terminal);
	}

	/**
	 * Joins a terminal to an end to end link; the terminals of one it was
	 * joined to before are moved into it.
	 */
	public static void connect(End2EndLink end2EndLink, Terminal terminal) {
		End2EndLink old = ((AbstractTerminal.DefaultActual) terminal.getTerminalActual()).end2EndLink;
		
		if (old != null && old != end2EndLink)
			for (Terminal other : old.terminals)
				end2EndLink.add(other);
		end2EndLink.add(terminal);
	}

	private void add(Terminal terminal) {
		if (!terminals.contains(terminal))
			terminals.add(terminal);
		((AbstractTerminal.DefaultActual) terminal.getTerminalActual()).end2EndLink = this;
	}
}
