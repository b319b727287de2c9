package syritec.rdl;

import syritec.error.Location;

/**
 * A message type; a message with a port actual is also a port.
 */
public interface Message extends Port {
	interface Node extends syritec.tree.Node<String, Message.Node, Message.Branch> {
		Message getMessage();
	}
	
	interface Branch extends Message.Node, syritec.tree.Branch<String, Message.Node, Message.Branch> {
	}
	
	/**
	 * The widths of a finished message.
	 */
	interface Actual {
		Message getMessage();
		
		int getMaxDataWidth();
		
		/**
		 * @return the tag width, counted for variable width fields only.
		 */
		int getMaxTagWidth();
		
		boolean isVariableWidth();
	}
	
	Message.Node getMessageNode();
	
	/**
	 * @return the widths, or null until finished.
	 */
	Message.Actual getMessageActual();
	
	Message copy(String _name, Message.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue);
}
