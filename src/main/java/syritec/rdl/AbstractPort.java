/*
 * Gives each port two shapes: its place in the Dynamic tree and an optional node in a separate
 * port tree, where a leaf or a branch of sub-ports holds the children. When the port tree carries
 * the structure, ProxyLeaf and ProxyBranch present the port node's position and children to the
 * Dynamic tree, resolving parents and children through the port tree on each call. DefaultLeaf and
 * DefaultBranch are the port-tree nodes, and each refers back to its owning port. A change in a
 * DefaultBranch calls back into the owning port's childrenModified. DefaultActual finds a port's
 * unit by climbing from the port tree's root to the Dynamic parent of the root's owner.
 */
package syritec.rdl;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.tree.Listener;
import syritec.tree.OrderedHashMap;

abstract class AbstractPort extends AbstractDynamic implements Port {
	/**
	 * A read-only Dynamic.Branch backed by the port node's branch: lookups and iteration go to the
	 * port branch, and each port entry is turned into an entry that holds the child port's Dynamic
	 * node; put, remove, clear and the other bulk views throw.
	 */
	static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch {
		private static final long serialVersionUID = 1L;
		
		/**
		 * A live view: each iterator() call opens a new iterator on the port branch, and size()
		 * reads its current size, so the set follows later changes to the port tree.
		 */
		static private class SetAdapter extends AbstractSet<Map.Entry<String, Dynamic.Node>> {
			private final Port.Branch portBranch;
			
			public SetAdapter(final Port.Branch _portBranch) {
				portBranch = _portBranch;
			}
			
			@Override
			public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
				return new IteratorAdapter(portBranch.iterator());
			}
			
			@Override
			public int size() {
				return portBranch.size();
			}
		}
		
		static private class IteratorAdapter implements Iterator<Map.Entry<String, Dynamic.Node>> {
			private final Iterator<Map.Entry<String, Port.Node>> portIterator;
			
			public IteratorAdapter(final Iterator<Map.Entry<String, Port.Node>> _portIterator) {
				portIterator = _portIterator;
			}
			
			public Map.Entry<String, Dynamic.Node> next() {
				return adaptEntry(portIterator.next());
			}

			public boolean hasNext() {
				return portIterator.hasNext();
			}

			/**
			 * Removes from the underlying port branch itself, not only from this view.
			 */
			public void remove() {
				portIterator.remove();
			}
		}
		
		protected ProxyBranch(final Dynamic.Branch _realParent) {
			super(_realParent);
		}
		
		/**
		 * A key missing from the port branch gives null rather than an exception.
		 */
		public Dynamic.Node get(Object _key) {
			Port.Node portNode = ((Port.Branch) port.getPortNode()).get(_key);
			if (portNode == null) {
				return null;
			}
			return portNode.getPort().getDynamicNode();
		}

		public Integer getIndex(String _key) {
			return ((Port.Branch) port.getPortNode()).getIndex(_key);
		}
		
		public Dynamic.Node put(String _key, Dynamic.Node _value) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Dynamic.Node remove(Object _key) {
			throw new UnsupportedOperationException("Method not implemented");
		}
		
		public void clear() {
			throw new UnsupportedOperationException("Method not implemented");
		}
		
		public int size() {
			return ((Port.Branch) port.getPortNode()).size();
		}
		
		public boolean isEmpty() {
			return ((Port.Branch) port.getPortNode()).isEmpty();
		}
		
		/**
		 * An empty port branch reports itself as a leaf.
		 */
		public boolean isLeaf() {
			return isEmpty();
		}

		public Map.Entry<String, Dynamic.Node> get(int index) {
			return adaptEntry(((Port.Branch) port.getPortNode()).get(index));
		}
		
		public Map.Entry<String, Dynamic.Node> firstElement() {
			return adaptEntry(((Port.Branch) port.getPortNode()).firstElement());
		}
		
		public Map.Entry<String, Dynamic.Node> lastElement() {
			return adaptEntry(((Port.Branch) port.getPortNode()).lastElement());
		}
		
		public boolean containsKey(Object arg0) {
			return ((Port.Branch) port.getPortNode()).containsKey(arg0);
		}

		public boolean containsValue(Object arg0) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public void putAll(Map<? extends String, ? extends Dynamic.Node> arg0) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Set<String> keySet() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Collection<Dynamic.Node> values() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Set<Map.Entry<String, Dynamic.Node>> entrySet() {
			return new SetAdapter((Port.Branch) port.getPortNode());
		}
		
		public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
			return new IteratorAdapter(((Port.Branch) port.getPortNode()).iterator());
		}
		
		/**
		 * Builds a new entry on each call, keeping the key and swapping the Port.Node for its
		 * port's Dynamic node; a null entry stays null.
		 */
		private static Map.Entry<String, Dynamic.Node> adaptEntry(Map.Entry<String, Port.Node> entry) {
			if(entry == null) {
				return null;
			}
			return new OrderedHashMap.Entry<String, Dynamic.Node>(
					entry.getKey(),
					entry.getValue().getPort().getDynamicNode(),
					null
			);
		}
	
	}
	
	/**
	 * The Dynamic tree's view of a port whose place is in a port tree, or
	 * directly under a Dynamic.Branch (realParent).
	 */
	static class ProxyLeaf implements Dynamic.Node {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Null until setPort is called, so setPort must come before any method that reads the port
		 * or its name.
		 */
		protected Port port;
		/**
		 * Set only while the node hangs directly under a Dynamic branch; while it sits in a port
		 * tree, this stays null and the parent comes from that tree.
		 */
		protected Dynamic.Branch realParent;
		
		protected ProxyLeaf(final Dynamic.Branch _realParent) {
			realParent = _realParent;
		}
		
		/**
		 * Registers under realParent with the port node's name, so the port must already have its
		 * port node.
		 */
		public void setPort(Port _port) {
			port = _port;
			if(realParent != null) {
				realParent.put(getName(), this);
			}
		}
		
		public Dynamic getDynamic() {
			return port;
		}
		
		public Location getLocation() {
			return new DynamicIdentifier(getRoot(),this,null);
		}
		
		public Dynamic.Node getRoot() {
			if(getParent() == null) {
				return this;
			}
			return getParent().getRoot();
		}
		
		/**
		 * realParent takes precedence; otherwise the parent is the Dynamic node of the owner of
		 * the port node's parent.
		 */
		public Dynamic.Branch getParent() {
			if(realParent != null) {
				return realParent;
			}
			return getTypedParent();
		}
		
		/**
		 * @return the Dynamic node of the owner of the typed parent, or null.
		 */
		protected Dynamic.Branch getTypedParent() {
			if((port.getPortNode() != null) && (port.getPortNode().getParent() != null)) {
				return (Dynamic.Branch) port.getPortNode().getParent().getPort().getDynamicNode();
			}
			return null;
		}
		
		public void setParent(Dynamic.Branch _parent) {
			// Returning early keeps a repeated call from removing and reinserting the node.
			if(getParent() == _parent) {
				return;
			}
			if(realParent != null) {
				Dynamic.Branch oldParent = realParent;
				realParent = null;
				// Removes the old entry only if it still maps to this node, so a different node
				// stored under the same name stays in place.
				if(oldParent.get(getName()) == this) {
					oldParent.remove(getName());
				}
			}
			// Example: if _parent is the node of a port whose port node is a Port.Branch, the port
			// node moves under that branch and realParent stays null; if _parent is any other
			// branch, the port node leaves its port tree, and _parent becomes realParent and gets
			// this node put under its name.
			if(!setTypedParent(_parent)) {
				realParent = _parent;
				if(realParent != null) {
					realParent.put(getName(), this);
				}
			}
			
			// The port's cached view of its children is invalidated after either kind of move.
			if(port instanceof AbstractDynamic) {
				((AbstractDynamic) port).childrenModified();
			}
		}
		
		/**
		 * Moves the typed node under _parent's typed node, or out of its typed tree.
		 * @return true if moved under _parent.
		 */
		protected boolean setTypedParent(Dynamic.Branch _parent) {
			if(port.getPortNode() == null) {
				return false;
			}
			if((_parent != null) && (_parent.getDynamic() instanceof Port) && (((Port) _parent.getDynamic()).getPortNode() instanceof Port.Branch)) {
				port.getPortNode().setParent((Port.Branch) ((Port) _parent.getDynamic()).getPortNode());
				return true;
			}
			// Detaching from the old port tree also applies when _parent is null.
			port.getPortNode().setParent(null);
			return false;
		}
		
		public String getName() {
			return port.getPortNode().getName();
		}
		
		public void setName(String _name) {
			if(port.getPortNode() != null) {
				port.getPortNode().setName(_name);
			}
		}
		
		public boolean isInternal() {
			return false;
		}
		
		public boolean isLeaf() {
			return true;
		}
		
		public boolean isRoot() {
			if(getParent() == null) {
				return true;
			}
			return false;
		}
		
		public List<Dynamic.Node> getRootList() {
			List<Dynamic.Node> retVal;
			if(getParent() != null) {
				retVal = getParent().getRootList();
			} else {
				// Capacity 10, growing by 10; the root is added first, so the list runs root to
				// this node.
				retVal = new Vector<Dynamic.Node>(10,10);
			}
			retVal.add(this);
			return retVal;
		}
		
		public boolean isAncestor(Dynamic.Node node) {
			if(this == node) {
				return true;
			}
			if(getParent() == null) {
				return false;
			}
			return getParent().isAncestor(node);
		}
		
		public void lockTree() {
			port.getPortNode().lockTree();
		}
		
		public boolean isLocked() {
			return port.getPortNode().isLocked();
		}
		
		public void addListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException("This might need to be implemented!");
		}
		
		public boolean removeListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException("This might need to be implemented!");
		}
		
		public Dynamic.Branch getConcreteParent() {
			Dynamic.Branch branch = getParent();
			// Climbs past ports and other intermediate branches until reaching a unit, platform or
			// map; returns null if none lies above.
			while((branch != null) && (!(branch.getDynamic() instanceof Dynamic_Unit)) && (!(branch.getDynamic() instanceof Dynamic_Platform)) && (!(branch.getDynamic() instanceof Dynamic_Map))) {
				branch = branch.getParent();
			}
			return branch;
		}
	
	}
	
	/**
	 * The port-tree node that holds sub-ports; its owning port is fixed at construction.
	 */
	static class DefaultBranch extends AbstractBranch<String, Port.Node, Port.Branch>
			implements Port.Branch {
		private static final long serialVersionUID = 1L;

		private final Port port;
		
		protected DefaultBranch(final String _name, final Port.Branch _parent,
				final Integer initialCapacity, final Port _port) {
			super(_name, _parent, initialCapacity, Port.Node.class, Port.Branch.class);
			port = _port;
		}

		public Port getPort() {
			return port;
		}
		
		/**
		 * The location runs from the Dynamic node of the port tree's root owner down to this
		 * port's Dynamic node.
		 */
		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getPort().getDynamicNode(),port.getDynamicNode(),null);
		}
		
		/**
		 * Any change, structural or not, is passed to the owning port.
		 */
		@Override
		protected void modified(boolean structural) {
			if(port instanceof AbstractDynamic) {
				((AbstractDynamic) port).childrenModified();
			}
		}
	}
	
	static class DefaultLeaf extends AbstractLeaf<String, Port.Node, Port.Branch>
			implements Port.Node {
		private static final long serialVersionUID = 1L;

		private final Port port;
		
		protected DefaultLeaf(final String _name, final Port.Branch _parent,
				final Port _port) {
			super(_name, _parent, Port.Node.class);
			port = _port;
		}

		public Port getPort() {
			return port;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getPort().getDynamicNode(),port.getDynamicNode(),null);
		}

	}

	/**
	 * The mapping state of a port: the platform terminal a map entry puts it onto.
	 */
	static abstract class DefaultActual implements Port.Actual {
		protected Port port;
		protected Terminal terminal;
		
		protected void setPort(Port _port) {
			port = _port;
		}
		
		public Terminal getTerminal() {
			return terminal;
		}
		
		void setTerminal(Terminal _terminal) {
			terminal = _terminal;
		}
		
		public Dynamic_Unit getUnit() {
			Dynamic.Node dynNode = null;
			// A port without a port node starts from its own Dynamic node; otherwise it starts
			// from the Dynamic node of the port tree root's owner.
			if(port.getPortNode() == null) {
				dynNode = port.getDynamicNode();
			} else {
				dynNode = port.getPortNode().getRoot().getPort().getDynamicNode();
			}
			if(dynNode == null) {
				return null;
			}
			// Example: a sub-port in port P's tree climbs to P's Dynamic node and then to its
			// parent U; the result is U's Dynamic only when it is a Dynamic_Unit, and null
			// otherwise.
			dynNode = dynNode.getParent();
			if(dynNode == null) {
				return null;
			}
			if(dynNode.getDynamic() instanceof Dynamic_Unit) {
				return (Dynamic_Unit) dynNode.getDynamic();
			}
			return null;
		}
		
		/**
		 * A port with no port node counts as a leaf port.
		 */
		public boolean isLeafPort() {
			return (port.getPortNode() == null) || port.getPortNode().isLeaf();
		}
	}
	
	/**
	 * Both are fixed at construction; either may be null.
	 */
	private final Port.Node portNode;
	private final Port.Actual portActual;
	
	AbstractPort(final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode) {
		super(_location, _original, _dynamicNode);
		portNode = null;
		portActual = null;
	}
	
	/**
	 * The port node is a DefaultLeaf when initialCapacity is null and a DefaultBranch otherwise,
	 * placed under _parent in the port tree; with hasPort false there is no port node.
	 */
	AbstractPort(final String _name, final Port.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasPort, final Port.Actual _portActual) {
		super(_location, _original, _dynamicNode);
		if(hasPort) {
			if(initialCapacity == null) {
				portNode = new DefaultLeaf(_name, _parent, this);
			} else {
				portNode = new DefaultBranch(_name, _parent, initialCapacity, this);
			}
		} else {
			portNode = null;
		}
		portActual = _portActual;
	}
	
	AbstractPort(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasPort, final Port.Actual _portActual) {
		// When the port has a port node, the Dynamic node is made without a child capacity, since
		// the children live in the port branch; the port node starts without a port-tree parent.
		super(_name, _parent, (hasPort ? null : initialCapacity), _location, _original, _dynamicNode);
		if(hasPort) {
			if(initialCapacity == null) {
				portNode = new DefaultLeaf(_name, null, this);
			} else {
				portNode = new DefaultBranch(_name, null, initialCapacity, this);
			}
		} else {
			portNode = null;
		}
		portActual = _portActual;
	}
	
	/**
	 * Ports under a static branch get neither a port node nor a mapping state.
	 */
	AbstractPort(final String _name, final Static.Branch _parent, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode) {
		super(_name, _parent, null, _location, _original, _dynamicNode);
		portNode = null;
		portActual = null;
	}
	
	/**
	 * Locks the port tree before the Dynamic tree.
	 */
	@Override
	public void lockTree() {
		if(getPortNode() != null) {
			getPortNode().lockTree();
		}
		super.lockTree();
	}
	
	public Port.Node getPortNode() {
		return portNode;
	}
	
	public Port.Actual getPortActual() {
		return portActual;
	}
}
