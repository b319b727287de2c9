package syritec.rdl;

import syritec.error.Location;

/**
 * A port of a unit.
 */
public interface Port extends Dynamic {
	interface Node extends syritec.tree.Node<String, Port.Node, Port.Branch> {
		Port getPort();
	}
	
	interface Branch extends Port.Node, syritec.tree.Branch<String, Port.Node, Port.Branch> {
	}
	
	/**
	 * The direction and mapping state of a port.
	 */
	interface Actual {
		/**
		 * @return the unit directly holding the root port, or null.
		 */
		Dynamic_Unit getUnit();
		
		/**
		 * @return true if the port can be mapped directly onto a platform terminal.
		 */
		boolean isLeafPort();
		
		/**
		 * @return true for an output.
		 */
		boolean isCovariant();
		
		boolean isOptional();
	}
	
	Port.Node getPortNode();
	
	Port.Actual getPortActual();
	
	Port copy(String _name, Port.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue);
}
