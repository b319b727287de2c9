/*
 * Gives a parameter nodes in several trees at once. It is a message whose place in the dynamic
 * tree is a ProxyLeaf, with an optional leaf in the parameter tree and, when built under a
 * terminal branch, a leaf in the terminal tree. The constructor chosen decides where each node
 * hangs. The proxy takes its name, lock state and dynamic parent from those other nodes, so
 * renaming or moving through the proxy keeps them in step.
 */
package syritec.rdl;

import syritec.error.Location;
import syritec.tree.AbstractLeaf;

abstract class AbstractParameter extends AbstractMessage implements Parameter {
	/**
	 * The Dynamic tree's view of a parameter: its place is in the terminal,
	 * message or port tree it was created in, or directly under a Dynamic.Branch.
	 */
	static class ProxyLeaf extends AbstractMessage.ProxyLeaf {
		private static final long serialVersionUID = 1L;
		
		protected Parameter parameter;
		
		/**
		 * _realParent is the Dynamic.Branch given at construction; the constructors for the other
		 * parent kinds pass null.
		 */
		protected ProxyLeaf(final Dynamic.Branch _realParent) {
			super(_realParent);
		}
		
		/**
		 * Must be called before the name, typed-parent or lock methods, since each of them reads
		 * parameter.
		 */
		public void setParameter(Parameter _parameter) {
			parameter = _parameter;
			setMessage(_parameter);
		}
		
		@Override
		protected Dynamic.Branch getTypedParent() {
			// A parameter placed in a terminal tree reports, as its dynamic parent, the dynamic
			// node of the terminal that owns its terminal parent branch.
			if((parameter.getTerminalNode() != null) && (parameter.getTerminalNode().getParent() != null)) {
				return (Dynamic.Branch) parameter.getTerminalNode().getParent().getTerminal().getDynamicNode();
			}
			return super.getTypedParent();
		}
		
		@Override
		protected boolean setTypedParent(Dynamic.Branch _parent) {
			if(parameter.getTerminalNode() == null) {
				return super.setTypedParent(_parent);
			}
			// Moving under a terminal that has a terminal branch reattaches only the terminal leaf
			// and returns true; the superclass's parent is left unchanged.
			if((_parent != null) && (_parent.getDynamic() instanceof Terminal) && (((Terminal) _parent.getDynamic()).getTerminalNode() instanceof Terminal.Branch)) {
				parameter.getTerminalNode().setParent((Terminal.Branch) ((Terminal) _parent.getDynamic()).getTerminalNode());
				return true;
			}
			// Any other target drops the terminal leaf from its tree before the superclass moves
			// the proxy.
			parameter.getTerminalNode().setParent(null);
			return super.setTypedParent(_parent);
		}
		
		@Override
		public String getName() {
			// The name comes from the parameter leaf, so setName renames that leaf, the terminal
			// leaf when present, and the proxy together.
			return parameter.getParameterNode().getName();
		}
		
		@Override
		public void setName(String _name) {
			parameter.getParameterNode().setName(_name);
			if(parameter.getTerminalNode() != null) {
				parameter.getTerminalNode().setName(_name);
			}
			super.setName(_name);
		}
		
		@Override
		public void lockTree() {
			parameter.getParameterNode().lockTree();
		}
		
		@Override
		public boolean isLocked() {
			return parameter.getParameterNode().isLocked();
		}
	}
	
	static class DefaultLeaf extends AbstractLeaf<String, Parameter.Node, Parameter.Branch>
			implements Parameter.Node {
		private static final long serialVersionUID = 1L;

		protected DefaultLeaf(final String _name, final Parameter.Branch _parent) {
			super(_name, _parent, Parameter.Node.class);
		}
	}
	
	private final Parameter.Node parameterNode;
	private final Terminal.Node terminalNode;
	
	AbstractParameter(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, _parent, false, initialCapacity, _location, _original, new ProxyLeaf(_parent), (Port.Actual) null, false);
		// The parameter leaf is a root here; only the Parameter.Branch constructor hangs it under
		// its parent.
		parameterNode = (hasParameter ? new DefaultLeaf(_name, null) : null);
		terminalNode = null;
	}
	
	AbstractParameter(final String _name, final Parameter.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, (Dynamic.Branch) null, false, initialCapacity, _location, _original, new ProxyLeaf(null), (Port.Actual) null, false);
		parameterNode = (hasParameter ? new DefaultLeaf(_name, _parent) : null);
		terminalNode = null;
	}
	
	AbstractParameter(final String _name, final Terminal.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, (Dynamic.Branch) null, false, initialCapacity, _location, _original, new ProxyLeaf(null), (Port.Actual) null, false);
		parameterNode = (hasParameter ? new DefaultLeaf(_name, null) : null);
		// Only this constructor gives the parameter a terminal leaf, placed under _parent; the
		// proxy's typed parent is then found through it.
		terminalNode = new AbstractTerminal.DefaultLeaf(_name, _parent, this);
	}
	
	AbstractParameter(final String _name, final Message.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, _parent, false, initialCapacity, _location, _original, new ProxyLeaf(null), true);
		parameterNode = (hasParameter ? new DefaultLeaf(_name, null) : null);
		terminalNode = null;
	}
	
	AbstractParameter(final String _name, final Port.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, _parent, false, initialCapacity, _location, _original, new ProxyLeaf(null), (Port.Actual) null, false);
		parameterNode = (hasParameter ? new DefaultLeaf(_name, null) : null);
		terminalNode = null;
	}
	
	@Override
	public void lockTree() {
		// The terminal leaf lives in a separate tree, so it is locked here as well as the
		// superclass's nodes.
		if(getTerminalNode() != null) {
			getTerminalNode().lockTree();
		}
		super.lockTree();
	}
	
	public Parameter.Node getParameterNode() {
		return parameterNode;
	}
	
	public Terminal.Node getTerminalNode() {
		return terminalNode;
	}
	
	public Terminal.Actual getTerminalActual() {
		return null;
	}
	
	public Parameter copy(String _name, Static.Branch _parent, boolean _isAlias, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		throw new UnsupportedOperationException();
	}
}
