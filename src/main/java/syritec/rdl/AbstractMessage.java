/*
 * Base for messages. Each message has a place in the dynamic tree and, when built with hasMessage,
 * a second place in a message tree whose children are its members. ProxyLeaf and ProxyBranch let
 * the dynamic tree see a message through its message node: names, parents and locks go to that
 * node when it exists, and a branch's children are read from the message branch. Members are
 * declared by addDeclarationList, which copies a member type once per name into the message branch
 * and keeps repeated names for finish to report. Copying a message copies its message children,
 * then its port children, then the inherited children.
 */
package syritec.rdl;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;

abstract class AbstractMessage extends AbstractPort implements Message {
	/**
	 * Shows the children of a message branch as a read-only Dynamic.Branch. Lookups, sizes and
	 * iteration go to the message branch and map each child to its message's dynamic node, while
	 * put, remove, clear and the key and value views throw.
	 */
	static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch {
		private static final long serialVersionUID = 1L;
		
		static private class SetAdapter extends AbstractSet<Map.Entry<String, Dynamic.Node>> {
			private final Message.Branch messageBranch;
			
			public SetAdapter(final Message.Branch _messageBranch) {
				messageBranch = _messageBranch;
			}
			
			@Override
			public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
				return new IteratorAdapter(messageBranch.iterator());
			}
			
			@Override
			public int size() {
				return messageBranch.size();
			}
		}
		
		static private class IteratorAdapter implements Iterator<Map.Entry<String, Dynamic.Node>> {
			private final Iterator<Map.Entry<String, Message.Node>> messageIterator;
			
			public IteratorAdapter(final Iterator<Map.Entry<String, Message.Node>> _messageIterator) {
				messageIterator = _messageIterator;
			}
			
			public Map.Entry<String, Dynamic.Node> next() {
				return adaptEntry(messageIterator.next());
			}

			public boolean hasNext() {
				return messageIterator.hasNext();
			}

			/**
			 * Removing through this iterator removes from the message branch itself, unlike remove
			 * on the proxy, which throws.
			 */
			public void remove() {
				messageIterator.remove();
			}
		}
		
		protected ProxyBranch(final Dynamic.Branch _realParent) {
			super(_realParent);
		}
		
		/**
		 * Returns null when the message branch has no child of that key; otherwise it returns the
		 * child message's dynamic node.
		 */
		public Dynamic.Node get(Object _key) {
			Message.Node messageNode = ((Message.Branch) message.getMessageNode()).get(_key);
			if (messageNode == null) {
				return null;
			}
			return messageNode.getMessage().getDynamicNode();
		}

		public Integer getIndex(String _key) {
			return ((Message.Branch) message.getMessageNode()).getIndex(_key);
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
			return ((Message.Branch) message.getMessageNode()).size();
		}
		
		public boolean isEmpty() {
			return ((Message.Branch) message.getMessageNode()).isEmpty();
		}

		public Map.Entry<String, Dynamic.Node> get(int index) {
			return adaptEntry(((Message.Branch) message.getMessageNode()).get(index));
		}
		
		public Map.Entry<String, Dynamic.Node> firstElement() {
			return adaptEntry(((Message.Branch) message.getMessageNode()).firstElement());
		}
		
		public Map.Entry<String, Dynamic.Node> lastElement() {
			return adaptEntry(((Message.Branch) message.getMessageNode()).lastElement());
		}
		
		public boolean containsKey(Object arg0) {
			return ((Message.Branch) message.getMessageNode()).containsKey(arg0);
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
			return new SetAdapter((Message.Branch) message.getMessageNode());
		}
		
		public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
			return new IteratorAdapter(((Message.Branch) message.getMessageNode()).iterator());
		}
		
		private static Map.Entry<String, Dynamic.Node> adaptEntry(Map.Entry<String, Message.Node> entry) {
			// A null entry, as from an empty branch, stays null; otherwise the new entry keeps the
			// key and holds the child's dynamic node in place of its message node.
			if(entry == null) {
				return null;
			}
			return new OrderedHashMap.Entry<String, Dynamic.Node>(
					entry.getKey(),
					entry.getValue().getMessage().getDynamicNode(),
					null
			);
		}
	
	}
	
	/**
	 * The Dynamic tree's view of a message whose place is in a message tree; a
	 * message without one is placed as a port.
	 */
	static class ProxyLeaf extends AbstractPort.ProxyLeaf {
		private static final long serialVersionUID = 1L;
		
		protected Message message;
		
		protected ProxyLeaf(final Dynamic.Branch _realParent) {
			super(_realParent);
		}
		
		public void setMessage(Message _message) {
			message = _message;
			setPort(_message);
		}
		
		@Override
		protected Dynamic.Branch getTypedParent() {
			// A message placed inside a message tree reports the dynamic node of its parent
			// message as its parent; a root or node-less message falls back to its port placement.
			if((message.getMessageNode() != null) && (message.getMessageNode().getParent() != null)) {
				return (Dynamic.Branch) message.getMessageNode().getParent().getMessage().getDynamicNode();
			}
			return super.getTypedParent();
		}
		
		@Override
		protected boolean setTypedParent(Dynamic.Branch _parent) {
			if(message.getMessageNode() == null) {
				return super.setTypedParent(_parent);
			}
			// A message with its own node hangs under a message only when that message's node is a
			// branch. Then the port placement is cleared and the message node moves under that
			// branch, while any other parent detaches the message node and uses the port
			// placement.
			if((_parent != null) && (_parent.getDynamic() instanceof Message) && (((Message) _parent.getDynamic()).getMessageNode() instanceof Message.Branch)) {
				super.setTypedParent(null);
				message.getMessageNode().setParent((Message.Branch) ((Message) _parent.getDynamic()).getMessageNode());
				return true;
			}
			message.getMessageNode().setParent(null);
			return super.setTypedParent(_parent);
		}
		
		@Override
		public String getName() {
			if(message.getMessageNode() == null) {
				return super.getName();
			}
			return message.getMessageNode().getName();
		}
		
		@Override
		public void setName(String _name) {
			// The name is written to both nodes, so getName answers the same whichever node it
			// reads.
			if(message.getMessageNode() != null) {
				message.getMessageNode().setName(_name);
			}
			super.setName(_name);
		}
		
		@Override
		public void lockTree() {
			// Locking follows the same rule as naming: the message tree when there is a node,
			// otherwise the port placement.
			if(message.getMessageNode() == null) {
				super.lockTree();
			} else {
				message.getMessageNode().lockTree();
			}
		}
		
		@Override
		public boolean isLocked() {
			if(message.getMessageNode() == null) {
				return super.isLocked();
			}
			return message.getMessageNode().isLocked();
		}
	}
	
	/**
	 * A branch of the message tree. A change to its children reaches the owning message through
	 * the same childrenModified hook that dynamic branches use.
	 */
	static class DefaultBranch extends AbstractBranch<String, Message.Node, Message.Branch>
			implements Message.Branch {
		private static final long serialVersionUID = 1L;

		private final Message message;
		
		protected DefaultBranch(final String _name, final Message.Branch _parent,
				final Integer initialCapacity, final Message _message) {
			super(_name, _parent, initialCapacity, Message.Node.class, Message.Branch.class);
			message = _message;
		}

		public Message getMessage() {
			return message;
		}
		
		public Location getLocation() {
			// The location is the path from the dynamic node of the message at the root of this
			// message tree to this message's dynamic node.
			return new DynamicIdentifier(getRoot().getMessage().getDynamicNode(),message.getDynamicNode(),null);
		}
		
		@Override
		protected void modified(boolean structural) {
			if(message instanceof AbstractDynamic) {
				((AbstractDynamic) message).childrenModified();
			}
		}
	}
	
	static class DefaultLeaf extends AbstractLeaf<String, Message.Node, Message.Branch>
			implements Message.Node {
		private static final long serialVersionUID = 1L;

		private final Message message;
		
		protected DefaultLeaf(final String _name, final Message.Branch _parent,
				final Message _message) {
			super(_name, _parent, Message.Node.class);
			message = _message;
		}

		public Message getMessage() {
			return message;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getMessage().getDynamicNode(),message.getDynamicNode(),null);
		}

	}
	
	/**
	 * The direction and optional flags of a message port.
	 */
	static class DefaultActual extends AbstractPort.DefaultActual {
		private final boolean isCovariant;
		private final boolean isOptional;
		
		public DefaultActual(final boolean _isCovariant, final boolean _isOptional) {
			isCovariant = _isCovariant;
			isOptional = _isOptional;
		}
		
		void setMessage(Message _message) {
			setPort(_message);
		}
		
		public boolean isCovariant() {
			return isCovariant;
		}
		
		public boolean isOptional() {
			return isOptional;
		}
	}
	
	/**
	 * Null when the message was built without hasMessage.
	 */
	private final Message.Node messageNode;
	private final boolean isOpaque;
	private final boolean isAlias;
	/**
	 * Set only by setParameterized and never cleared; while it is set the message counts as
	 * opaque.
	 */
	private boolean isParameterized = false;
	
	protected Message.Actual messageActual = null;
	/**
	 * Names declared twice, each with the location of its repeat; addDeclarationList fills this
	 * list, and finish reports and clears it.
	 */
	protected List<Pair<String,Location>> duplicateMembers = null;
	
	AbstractMessage(final String _name, final Message.Branch _parent, final boolean _isOpaque, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasMessage) {
		// The dynamic node is taken as given rather than made here, and the message node is made
		// directly under the given message parent.
		super(_location, _original, _dynamicNode);
		if(hasMessage) {
			if(initialCapacity == null) {
				messageNode = new DefaultLeaf(_name, _parent, this);
			} else {
				messageNode = new DefaultBranch(_name, _parent, initialCapacity, this);
			}
		} else {
			messageNode = null;
		}
		isOpaque = _isOpaque;
		isAlias = false;
	}
	
	AbstractMessage(final String _name, final Port.Branch _parent, final boolean _isOpaque, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final Port.Actual _portActual, final boolean hasMessage) {
		// With a message node the capacity is used only for that node and null goes to the
		// superclass; without one the capacity goes up unchanged.
		super(_name, _parent, (hasMessage ? null : initialCapacity), _location, _original, _dynamicNode, true, _portActual);
		messageNode = newMessageNode(_name, initialCapacity, hasMessage);
		isOpaque = _isOpaque;
		isAlias = false;
	}
	
	AbstractMessage(final String _name, final Dynamic.Branch _parent, final boolean _isOpaque, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final Port.Actual _portActual, final boolean hasMessage) {
		super(_name, _parent, (hasMessage ? null : initialCapacity), _location, _original, _dynamicNode, (_portActual != null), _portActual);
		messageNode = newMessageNode(_name, initialCapacity, hasMessage);
		isOpaque = _isOpaque;
		isAlias = false;
	}
	
	AbstractMessage(final String _name, final Static.Branch _parent, final boolean _isAlias, final boolean _isOpaque, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasMessage) {
		super(_name, _parent, _location, _original, _dynamicNode);
		messageNode = newMessageNode(_name, initialCapacity, hasMessage);
		isOpaque = _isOpaque;
		isAlias = _isAlias;
	}
	
	/**
	 * Made without a parent: a leaf for a null capacity, a branch otherwise, and no node at all
	 * when hasMessage is false.
	 */
	private Message.Node newMessageNode(final String _name, final Integer initialCapacity, final boolean hasMessage) {
		if(!hasMessage) {
			return null;
		}
		if(initialCapacity == null) {
			return new DefaultLeaf(_name, null, this);
		}
		return new DefaultBranch(_name, null, initialCapacity, this);
	}
	
	@Override
	public void lockTree() {
		// Both trees are locked: the message tree when present, then the inherited ones.
		if(getMessageNode() != null) {
			getMessageNode().lockTree();
		}
		super.lockTree();
	}
	
	public Message.Node getMessageNode() {
		return messageNode;
	}
	
	public Message.Actual getMessageActual() {
		return messageActual;
	}
	
	@Override
	public boolean isOpaque() {
		return isOpaque || isParameterized;
	}
	
	/**
	 * Marks the type of this message as depending on a parameter.
	 */
	void setParameterized() {
		isParameterized = true;
	}
	
	public boolean isAlias() {
		return isAlias;
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })			// iterating a list requires iterating as Object
	public void addDeclarationList(List declList) {
		// Only a message whose node is a branch can take members; any other rejects the call.
		if(!(getMessageNode() instanceof Message.Branch)) {
			throw new UnsupportedOperationException();
		}
		
		// Each declaration is a list whose Message element sets the type for the name pairs after
		// it, and pairs before any type are skipped. For example, [T, (a, L1), (b, L2)] adds
		// copies of T named a and b, but if a already exists among the dynamic children, (a, L1)
		// is only recorded.
		for(Object declaration : declList) {
			Message message = null;
			if(declaration == null) {
				continue;
			}
			
			for(Object element : (List) declaration) {
				if(element instanceof Message) {
					message = (Message) element;
					continue;
				}
				if(element instanceof Pair) {
					if(message == null) {
						continue;
					}
					if(((Dynamic.Branch) getDynamicNode()).get(((Pair<String,Location>) element).a) != null) {
						if(duplicateMembers == null) {
							duplicateMembers = new Vector<Pair<String,Location>>();
						}
						duplicateMembers.add(new Pair<String,Location>(((Pair<String,Location>) element).a,((Pair<String,Location>) element).b));
					} else {
						// The copy takes the declared name and location and goes into this message
						// branch, keeping the type's opacity and joining its copy lineage by
						// value.
						message.copy(((Pair<String,Location>) element).a, (Message.Branch) getMessageNode(), message.isOpaque(), ((Pair<String,Location>) element).b, (Indirect.Branch) message.getIndirectNode(), true);
					}
				}
			}
		}
	}
	
	@Override
	protected boolean finish(ResolveTable resolveTable) {
		boolean retVal = true;
		if(duplicateMembers != null) {
			// Each repeat is reported with its own location and this message's location. The list
			// is then cleared so a later finish does not report it again, and the inherited checks
			// still run.
			for(Pair<String,Location> pair : duplicateMembers) {
				resolveTable.log(new DefaultMessage(pair.b, new UnresolvedMessageClass("DuplicateField"),pair.a,getDynamicNode().getLocation()));
			}
			retVal = false;
			duplicateMembers = null;
		}
		if(!super.finish(resolveTable)) {
			retVal = false;
		}
		return retVal;
	}
	
	protected void childCopy(final Message copy, boolean byValue) {
		// Message children are copied first, then port children, then the inherited dynamic
		// children. Each goes into the matching node of the copy, keeping its opacity, location
		// and lineage.
		if(getMessageNode() instanceof Message.Branch) {
			for(Map.Entry<String, Message.Node> entry : (Message.Branch) getMessageNode()) {
				Message message = entry.getValue().getMessage();
				message.copy(entry.getKey(), (Message.Branch) copy.getMessageNode(), message.isOpaque(), message.getLocation(), (Indirect.Branch) message.getIndirectNode(), byValue);
			}
		}
		if(getPortNode() instanceof Port.Branch) {
			for(Map.Entry<String, Port.Node> entry : (Port.Branch) getPortNode()) {
				Port port = entry.getValue().getPort();
				port.copy(entry.getKey(), (Port.Branch) copy.getPortNode(), port.isOpaque(), port.getLocation(), (Indirect.Branch) port.getIndirectNode(), byValue);
			}
		}
		super.childCopy(copy, byValue);
	}
}
