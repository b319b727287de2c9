package syritec.rdl;

import syritec.error.Location;

/**
 * A terminal of a platform: a connection point that links join.
 */
public interface Terminal extends Dynamic {
	interface Node extends syritec.tree.Node<String, Terminal.Node, Terminal.Branch> {
		Terminal getTerminal();
	}
	
	interface Branch extends Terminal.Node, syritec.tree.Branch<String, Terminal.Node, Terminal.Branch> {
	}
	
	/**
	 * The connection state of a terminal.
	 */
	interface Actual {
		/**
		 * @return true if the terminal connects to links directly.
		 */
		boolean isLeafTerminal();
		
		/**
		 * @return the platform directly holding the root terminal, or null.
		 */
		Dynamic_Platform getPlatform();
	}
	
	Terminal.Node getTerminalNode();
	
	/**
	 * @return the connection state, or null for a refinement.
	 */
	Terminal.Actual getTerminalActual();
	
	Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue);
}
