package syritec.rdl;

import syritec.error.Location;

/**
 * A parameter; it can stand in a terminal, a message or a port tree.
 */
public interface Parameter extends Terminal, Message {
	interface Node extends syritec.tree.Node<String, Parameter.Node, Parameter.Branch> {
	}
	
	interface Branch extends Parameter.Node, syritec.tree.Branch<String, Parameter.Node, Parameter.Branch> {
	}
	
	Parameter.Node getParameterNode();
	
	Parameter copy(String _name, Parameter.Branch _parent, Location _location,
			Indirect.Branch _original, boolean byValue);
	
	Value getValue();
	
	void setValue(Value _value);
	
	/**
	 * Drops a value that came as a declared default, so that a connection can
	 * supply one.
	 */
	void removeDefault();
	
	/**
	 * @return the parameter this one takes its value from, or null.
	 */
	Parameter getDefParam();
	
	void setDefParam(Parameter _defParam);
}
