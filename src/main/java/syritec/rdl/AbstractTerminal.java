/*
 * Gives a dynamic element a second tree of DefaultLeaf and DefaultBranch nodes, the terminal tree,
 * which sits beside its dynamic node. ProxyLeaf and ProxyBranch present that terminal tree as
 * Dynamic nodes by going through terminal.getTerminalNode() on each call, and changes in either
 * view end in the owning terminal's childrenModified. DefaultActual records lower, upper and
 * surplus links through connect. During finish it checks them against the platform hierarchy,
 * derives missing links from enclosing terminals, builds an End2EndLink and logs problems to the
 * ResolveTable. The declaration, parameter and parameter-connection lists copy children into the
 * terminal branch.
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
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.tree.Listener;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;

abstract class AbstractTerminal extends AbstractDynamic implements Terminal {
	/**
	 * Read-only Dynamic.Branch view of a Terminal.Branch. Lookups, size and iteration cast
	 * terminal.getTerminalNode() to Terminal.Branch and map each Terminal.Node to its terminal's
	 * dynamic node. The mutating Map methods throw. The terminal field starts null, so setTerminal
	 * must run before any of these calls.
	 */
	static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Live entry set with no copy kept: size and each iterator call go straight to the
		 * terminal branch, so later changes there show up.
		 */
		static private class SetAdapter extends AbstractSet<Map.Entry<String, Dynamic.Node>> {
			private final Terminal.Branch terminalBranch;
			
			public SetAdapter(final Terminal.Branch _terminalBranch) {
				terminalBranch = _terminalBranch;
			}
			
			@Override
			public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
				return new IteratorAdapter(terminalBranch.iterator());
			}
			
			@Override
			public int size() {
				return terminalBranch.size();
			}
		}
		
		/**
		 * Wraps each terminal entry through adaptEntry; remove goes to the terminal iterator, so
		 * it deletes from the terminal branch itself.
		 */
		static private class IteratorAdapter implements Iterator<Map.Entry<String, Dynamic.Node>> {
			private final Iterator<Map.Entry<String, Terminal.Node>> terminalIterator;
			
			public IteratorAdapter(final Iterator<Map.Entry<String, Terminal.Node>> _terminalIterator) {
				terminalIterator = _terminalIterator;
			}
			
			public Map.Entry<String, Dynamic.Node> next() {
				return adaptEntry(terminalIterator.next());
			}

			public boolean hasNext() {
				return terminalIterator.hasNext();
			}

			public void remove() {
				terminalIterator.remove();
			}
		}
		
		protected ProxyBranch(final Dynamic.Branch _realParent) {
			super(_realParent);
		}
		
		public Dynamic.Node get(Object _key) {
			// An absent key gives null; otherwise the terminal node found is turned back into a
			// dynamic node through its terminal.
			Terminal.Node terminalNode = ((Terminal.Branch) terminal.getTerminalNode()).get(_key);
			if (terminalNode == null) {
				return null;
			}
			return terminalNode.getTerminal().getDynamicNode();
		}

		public Integer getIndex(String _key) {
			return ((Terminal.Branch) terminal.getTerminalNode()).getIndex(_key);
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
			return ((Terminal.Branch) terminal.getTerminalNode()).size();
		}
		
		public boolean isEmpty() {
			return ((Terminal.Branch) terminal.getTerminalNode()).isEmpty();
		}
		
		/**
		 * Unlike ProxyLeaf, which always answers true, a proxy branch counts as a leaf only while
		 * its terminal branch has no children.
		 */
		public boolean isLeaf() {
			return isEmpty();
		}

		public Map.Entry<String, Dynamic.Node> get(int index) {
			return adaptEntry(((Terminal.Branch) terminal.getTerminalNode()).get(index));
		}
		
		public Map.Entry<String, Dynamic.Node> firstElement() {
			return adaptEntry(((Terminal.Branch) terminal.getTerminalNode()).firstElement());
		}
		
		public Map.Entry<String, Dynamic.Node> lastElement() {
			return adaptEntry(((Terminal.Branch) terminal.getTerminalNode()).lastElement());
		}
		
		public boolean containsKey(Object arg0) {
			return ((Terminal.Branch) terminal.getTerminalNode()).containsKey(arg0);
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
			return new SetAdapter((Terminal.Branch) terminal.getTerminalNode());
		}
		
		public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
			return new IteratorAdapter(((Terminal.Branch) terminal.getTerminalNode()).iterator());
		}
		
		/**
		 * Builds a new OrderedHashMap.Entry on every call, with null as the third argument, so two
		 * calls for the same child give different objects. A null entry passes through as null.
		 */
		private static Map.Entry<String, Dynamic.Node> adaptEntry(Map.Entry<String, Terminal.Node> entry) {
			if(entry == null) {
				return null;
			}
			return new OrderedHashMap.Entry<String, Dynamic.Node>(
					entry.getKey(),
					entry.getValue().getTerminal().getDynamicNode(),
					null
			);
		}
	
	}
	
	static class ProxyLeaf implements Dynamic.Node {
		private static final long serialVersionUID = 1L;
		
		protected Terminal terminal;
		/**
		 * Plain dynamic branch that holds this proxy as a child by name; setParent sets it only
		 * when the new parent is not terminal-backed.
		 */
		protected Dynamic.Branch realParent;
		
		protected ProxyLeaf(final Dynamic.Branch _realParent) {
			realParent = _realParent;
		}
		
		/**
		 * The terminal is assigned before the put because getName() reads the name from the
		 * terminal node.
		 */
		public void setTerminal(Terminal _terminal) {
			terminal = _terminal;
			if(realParent != null) {
				realParent.put(getName(), this);
			}
		}
		
		public Dynamic getDynamic() {
			return terminal;
		}
		
		public Location getLocation() {
			return new DynamicIdentifier(getRoot(),this,null);
		}
		
		/**
		 * Recurses through getParent, so the root may be reached partly through realParent and
		 * partly through the terminal tree.
		 */
		public Dynamic.Node getRoot() {
			if(getParent() == null) {
				return this;
			}
			return getParent().getRoot();
		}
		
		/**
		 * realParent takes priority. Without it, the terminal node's parent is converted back
		 * through its terminal's dynamic node and cast to Dynamic.Branch.
		 */
		public Dynamic.Branch getParent() {
			if(realParent != null) {
				return realParent;
			}
			if(terminal.getTerminalNode().getParent() != null) {
				return (Dynamic.Branch) terminal.getTerminalNode().getParent().getTerminal().getDynamicNode();
			}
			return null;
		}
		
		/**
		 * Attaching under a terminal-backed parent moves this node into the terminal tree. Any
		 * other parent, or null, detaches it from the terminal tree and registers it in that
		 * dynamic branch by name.
		 */
		public void setParent(Dynamic.Branch _parent) {
			// An unchanged parent returns early, which avoids a second put and the
			// childrenModified calls below.
			if(getParent() == _parent) {
				return;
			}
			if((_parent != null) && (_parent.getDynamic() instanceof Terminal)) {
				// realParent is cleared before remove, so getParent during and after the removal
				// already falls back to the terminal tree.
				if(realParent != null) {
					Dynamic.Branch oldParent = realParent;
					realParent = null;
					oldParent.remove(getName());
				}
				
				terminal.getTerminalNode().setParent((Terminal.Branch) (((Terminal) _parent.getDynamic()).getTerminalNode()));
			} else {
				// A null _parent lands here too and simply detaches the node from both trees.
				terminal.getTerminalNode().setParent(null);
				realParent = _parent;
				if(realParent != null) {
					realParent.put(getName(), this);
				}
			}
			
			// The owning terminal is told its children changed, by way of AbstractTerminal or
			// AbstractPort, whichever it is.
			if(terminal instanceof AbstractTerminal) {
				((AbstractTerminal) terminal).childrenModified();
			}
			
			if(terminal instanceof AbstractPort) {
				((AbstractPort) terminal).childrenModified();
			}
		}
		
		public String getName() {
			return terminal.getTerminalNode().getName();
		}
		
		public void setName(String _name) {
			terminal.getTerminalNode().setName(_name);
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
		
		/**
		 * Builds the path from the root down to this node by recursion. A fresh Vector is made at
		 * the root and each level appends itself, so for root R, branch B and this node the list
		 * is [R, B, this].
		 */
		public List<Dynamic.Node> getRootList() {
			List<Dynamic.Node> retVal;
			if(getParent() != null) {
				retVal = getParent().getRootList();
			} else {
				retVal = new Vector<Dynamic.Node>(10,10);
			}
			retVal.add(this);
			return retVal;
		}
		
		/**
		 * Answers true when node is this proxy or any node on its parent chain.
		 */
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
			terminal.getTerminalNode().lockTree();
		}
		
		public boolean isLocked() {
			return terminal.getTerminalNode().isLocked();
		}
		
		public void addListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException("This might need to be implemented!");
		}
		
		public boolean removeListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException("This might need to be implemented!");
		}
		
		/**
		 * Climbs past every branch whose dynamic is not a Dynamic_Unit, Dynamic_Platform or
		 * Dynamic_Map, and gives null when the chain ends first.
		 */
		public Dynamic.Branch getConcreteParent() {
			Dynamic.Branch branch = getParent();
			while((branch != null) && (!(branch.getDynamic() instanceof Dynamic_Unit)) && (!(branch.getDynamic() instanceof Dynamic_Platform)) && (!(branch.getDynamic() instanceof Dynamic_Map))) {
				branch = branch.getParent();
			}
			return branch;
		}
	
	}
	
	/**
	 * Terminal-tree branch that knows its owning Terminal. Its modified hook passes every change
	 * on to that terminal's childrenModified.
	 */
	static class DefaultBranch extends AbstractBranch<String, Terminal.Node, Terminal.Branch>
			implements Terminal.Branch {
		private static final long serialVersionUID = 1L;

		private final Terminal terminal;
		
		protected DefaultBranch(final String _name, final Terminal.Branch _parent,
				final Integer initialCapacity, final Terminal _terminal) {
			super(_name, _parent, initialCapacity, Terminal.Node.class, Terminal.Branch.class);
			terminal = _terminal;
		}

		public Terminal getTerminal() {
			return terminal;
		}
		
		/**
		 * The identifier is based at the dynamic node of the terminal tree's root and names this
		 * terminal's dynamic node.
		 */
		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getTerminal().getDynamicNode(),terminal.getDynamicNode(),null);
		}
		
		@Override
		protected void modified(boolean structural) {
			if(terminal instanceof AbstractTerminal) {
				((AbstractTerminal) terminal).childrenModified();
			}
			
			if(terminal instanceof AbstractPort) {
				((AbstractPort) terminal).childrenModified();
			}
		}
	}
	
	/**
	 * Leaf counterpart of DefaultBranch. It has no modified hook, because a leaf has no children
	 * to change.
	 */
	static class DefaultLeaf extends AbstractLeaf<String, Terminal.Node, Terminal.Branch>
			implements Terminal.Node {
		private static final long serialVersionUID = 1L;

		private final Terminal terminal;
		
		protected DefaultLeaf(final String _name, final Terminal.Branch _parent,
				final Terminal _terminal) {
			super(_name, _parent, Terminal.Node.class);
			terminal = _terminal;
		}

		public Terminal getTerminal() {
			return terminal;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getTerminal().getDynamicNode(),terminal.getDynamicNode(),null);
		}

	}

	/**
	 * Connection state of a terminal. lowerLink holds a link inside this terminal's platform and
	 * upperLink one outside it. connectionList collects any further link IDs; finish reports them
	 * as errors and then drops the list.
	 */
	static abstract class DefaultActual implements Terminal.Actual {
		protected AbstractTerminal terminal;
		protected Dynamic_Link lowerLink;
		protected Dynamic_Link upperLink;
		protected End2EndLink end2EndLink;
		protected List<DynamicIdentifier> connectionList;
		
		abstract boolean childrenConnected();
		
		public DefaultActual() {
			lowerLink = null;
			upperLink = null;
			end2EndLink = null;
			connectionList = new Vector<DynamicIdentifier>(1);
		}
		
		protected void setTerminal(AbstractTerminal _terminal) {
			terminal = _terminal;
		}
		
		public End2EndLink getEnd2EndLink() {
			return end2EndLink;
		}
		
		public List<Port> getPorts() {
			return null;
		}
		
		/**
		 * Finds the dynamic node at the top of the terminal tree, or this terminal's own dynamic
		 * node when it has no terminal node. The platform is that node's direct parent, and only
		 * when it is a Dynamic_Platform; otherwise the result is null.
		 */
		public Dynamic_Platform getPlatform() {
			Dynamic.Node dynNode = null;
			if(terminal.getTerminalNode() == null) {
				dynNode = terminal.getDynamicNode();
			} else {
				dynNode = terminal.getTerminalNode().getRoot().getTerminal().getDynamicNode();
			}
			if(dynNode == null) {
				return null;
			}
			dynNode = dynNode.getParent();
			if(dynNode == null) {
				return null;
			}
			if(dynNode.getDynamic() instanceof Dynamic_Platform) {
				return (Dynamic_Platform) dynNode.getDynamic();
			}
			return null;
		}
		
		public boolean isLeafTerminal() {
			return false;
		}
		
		public boolean isRootTerminal() {
			Dynamic.Branch parent = terminal.getDynamicNode().getParent();
			return (parent != null) && (parent.getDynamic() instanceof Dynamic_Platform);
		}
		
		/**
		 * A link of size one would hold only a single member, so at least two are needed to count
		 * as connected.
		 */
		public boolean isConnected() {
			if((end2EndLink == null) || (end2EndLink.size() <= 1)) {
				return false;
			}
			return true;
		}
		
		/**
		 * getPlatform() must be non-null. For the upper link an enclosing platform must also exist
		 * above it, or the upward loop runs off the chain. The result starts at the link's dynamic
		 * node and then adds the relative path that getParent returns.
		 */
		public DynamicIdentifier getLinkName(boolean lower) {
			Dynamic.Branch platform = (Dynamic.Branch) getPlatform().getDynamicNode();
			if(!lower) {
				platform = platform.getParent();
				while(!(platform.getDynamic() instanceof Dynamic_Platform)) {
					platform = platform.getParent();
				}
			}
			Pair<DynamicIdentifier,Dynamic_Link> fieldPair = getParent(lower);
			if(fieldPair == null) {
				return null;
			}
			DynamicIdentifier retVal = new DynamicIdentifier(platform,fieldPair.b.getDynamicNode(),null);
			if(fieldPair.a.size() > 0) {
				retVal.addAll(fieldPair.a);
			}
			return retVal;
		}
		
		/**
		 * Takes over the other actual's links and makes each link point at this terminal instead.
		 * The connection list object is shared with the other actual, not copied.
		 */
		void copyConnections(final DefaultActual other) {
			lowerLink = other.lowerLink;
			upperLink = other.upperLink;
			if(lowerLink != null) {
				lowerLink.replace(other.terminal,terminal);
			}
			if(upperLink != null) {
				upperLink.replace(other.terminal,terminal);
			}
			connectionList = other.connectionList;
		}
		
		/**
		 * Walks up from this terminal while the nodes are Terminals. At each step it checks that
		 * node's lower or upper link and whether the link's group contains that node's terminal.
		 * Names passed on the way are prepended. For example, with this = a.b.c and the link on a,
		 * the result is path [b, c] with base a. Every actual on the way must be a DefaultActual
		 * because of the cast.
		 */
		Pair<DynamicIdentifier,Dynamic_Link> getParent(boolean lower) {
			Dynamic.Node current = terminal.getDynamicNode();
			DynamicIdentifier retVal = new DynamicIdentifier((Location)null);
			while((current != null) && (current.getDynamic() instanceof Terminal)) {
				DefaultActual currentActual = (DefaultActual) ((Terminal) current.getDynamic()).getTerminalActual();
				Dynamic_Link link = (lower ? currentActual.lowerLink : currentActual.upperLink);
				if((link != null) && (link.getTerminalGroup().contains(current.getDynamic()))) {
					retVal.setBase(current);
					return new Pair<DynamicIdentifier,Dynamic_Link>(retVal,link);
				} else {
					retVal.add(0, current.getName());
				}
				current = current.getParent();
			}
			return null;
		}
		
		/**
		 * linkBelow holds when this platform's dynamic node lies on the link's root path, meaning
		 * the link sits inside the platform. Only the first such link becomes lowerLink, and never
		 * on a leaf platform; the first outer link becomes upperLink. Any later link ID goes to
		 * connectionList. getPlatform() must be non-null here.
		 */
		void connect(Dynamic_Link link, DynamicIdentifier linkID, Location connLocation, Handler handler) {
			Dynamic_Platform platform = getPlatform();
			boolean linkBelow = link.getDynamicNode().getRootList().contains(platform.getDynamicNode());
			boolean isLeafPlatform = platform.isLeafPlatform();
			if(linkBelow) {
				if((lowerLink == null) && (!isLeafPlatform)) {
					lowerLink = link;
				} else {
					connectionList.add(linkID);
				}
			} else {
				if(upperLink != null) {
					connectionList.add(linkID);
				} else {
					upperLink = link;
				}
			}
		}
		
		/**
		 * Checks, in order: the parent kind, the lower link, the upper link, then surplus
		 * connections. Each failure logs a message but does not stop the remaining checks, so one
		 * call reports every problem.
		 */
		boolean finish(ResolveTable resolveTable) {
			Dynamic.Node root = terminal.getDynamicNode().getRoot();
			// The platform is looked up only when isLeafTerminal() holds, so the link derivation
			// branches below run only for leaf terminals.
			Dynamic_Platform platform = (isLeafTerminal() ? getPlatform() : null);
			boolean retVal = true;
			boolean reportConnections = false;
			boolean isLeafPlatform = false;
			if(platform != null) {
				isLeafPlatform = platform.isLeafPlatform();
			}
			// A terminal may sit only directly under a platform, under another terminal, or at the
			// top.
			if((terminal.getDynamicNode().getParent() != null) && !(terminal.getDynamicNode().getParent().getDynamic() instanceof Dynamic_Platform) && !(terminal.getDynamicNode().getParent().getDynamic() instanceof Terminal)) {
				resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginInconsistentParentClass"),terminal.getDynamicNode().getParent().getDynamic().getClass()));
				retVal = false;
			}
			if(lowerLink != null) {
				// A link from a different dynamic tree is inconsistent with this terminal.
				if(lowerLink.getDynamicNode().getRoot() != root) {
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginInconsistentTerminal"),lowerLink.getLocation(),root.getLocation()));
					retVal = false;
				} else if(isLeafPlatform) {
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("TerminalLeafLower"),lowerLink.getDynamicNode().getLocation()));
					retVal = false;
				} else if(isLeafTerminal() && (lowerLink.getTerminalGroup().size() > 1)) {
					End2EndLink.connect(lowerLink,terminal);
				}
			} else if(platform != null) {
				Pair<DynamicIdentifier,Dynamic_Link> lowerParentPair = getParent(true);
				if(lowerParentPair != null) {
					if(isLeafPlatform) {
						resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("TerminalLeafLower"),lowerParentPair.b.getDynamicNode().getLocation()));
						retVal = false;
					} else if(isLeafTerminal()) {
						lowerLink = lowerParentPair.b;
						// Sized by the full group count, this terminal included.
						end2EndLink = new End2EndLink(lowerLink.getTerminalGroup().size());
						for(Terminal terminal : lowerLink.getTerminalGroup()) {
							if(terminal == this.terminal) {
								continue;
							}
							// The shared identifier is rebased on each partner in turn, keeping
							// the same relative path.
							lowerParentPair.a.setBase(terminal.getDynamicNode());
							Dynamic.Node node = lowerParentPair.a.get();
							if(node != null) {
								Terminal childTerminal = (Terminal) node.getDynamic();
								End2EndLink.connect(end2EndLink,childTerminal);
							}
						}
					}
				}
			}
			if(upperLink != null) {
				if(upperLink.getDynamicNode().getRoot() != root) {
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginInconsistentTerminal"),upperLink.getLocation(),root.getLocation()));
					retVal = false;
				} else if(isLeafTerminal() && (upperLink.getTerminalGroup().size() > 1)) {
					End2EndLink.connect(upperLink,terminal);
				}
			} else if(platform != null) {
				Pair<DynamicIdentifier,Dynamic_Link> upperParentPair = getParent(false);
				if((upperParentPair != null) && isLeafTerminal()) {
					upperLink = upperParentPair.b;
					// Reuses the link built from the lower side, so partners from both sides end
					// up in one End2EndLink.
					if(end2EndLink == null) {
						end2EndLink = new End2EndLink(upperLink.getTerminalGroup().size());
					}
					for(Terminal terminal : upperLink.getTerminalGroup()) {
						if(terminal == this.terminal) {
							continue;
						}
						upperParentPair.a.setBase(terminal.getDynamicNode());
						Dynamic.Node node = upperParentPair.a.get();
						if(node != null) {
							Terminal childTerminal = (Terminal) node.getDynamic();
							End2EndLink.connect(end2EndLink,childTerminal);
						}
					}
				}
			}
			// Any entry here means more than one link was offered for a slot that holds only one.
			if((connectionList != null) && (connectionList.size() > 0)) {
				resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("TerminalTooManyConn"), connectionList.size()));
				reportConnections = true;
			}
			// The report names the lower and upper links kept and every extra connection, each
			// logged at this terminal's location.
			if(reportConnections) {
				retVal = false;
				if(lowerLink != null) {
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("TerminalReportLower"),lowerLink.getDynamicNode().getLocation()));
				}
				if(upperLink != null) {
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("TerminalReportUpper"),upperLink.getDynamicNode().getLocation()));
				}
				if(connectionList != null) {
					for(DynamicIdentifier connection : connectionList) {
						resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(), new UnresolvedMessageClass("TerminalReportExtra"),connection.get().getLocation()));
					}
				}
			}
			// The list is dropped after reporting; the null checks above keep a repeated finish
			// from failing, but connect adds to this list and must not follow finish.
			connectionList = null;
			return retVal;
		}
	}
	
	/**
	 * Null when the constructor got hasTerminal false; every later use checks for that.
	 */
	private final Terminal.Node terminalNode;
	private final Terminal.Actual terminalActual;
	private final boolean isAlias;
	
	/**
	 * Names that clashed with existing dynamic children in addDeclarationList; finish reports them
	 * and resets this to null.
	 */
	protected List<Pair<String,Location>> duplicateMembers = null;

	/**
	 * A null initialCapacity gives a leaf terminal node and any other value a branch. In this form
	 * the terminal node is attached straight to _parent in the terminal tree.
	 */
	AbstractTerminal(final String _name, final Terminal.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasTerminal, final Terminal.Actual _terminalActual) {
		super(_location, _original, _dynamicNode);
		if(hasTerminal) {
			if(initialCapacity == null) {
				terminalNode = new DefaultLeaf(_name, _parent, this);
			} else {
				terminalNode = new DefaultBranch(_name, _parent, initialCapacity, this);
			}
		} else {
			terminalNode = null;
		}
		isAlias = false;
		terminalActual = _terminalActual;
	}
	
	AbstractTerminal(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasTerminal, final Terminal.Actual _terminalActual) {
		// The dynamic side receives the capacity only when there is no terminal node, so children
		// live either in the terminal branch or in the dynamic branch, never both. The terminal
		// node starts without a parent.
		super(_name, _parent, (hasTerminal ? null : initialCapacity), _location, _original, _dynamicNode);
		if(hasTerminal) {
			if(initialCapacity == null) {
				terminalNode = new DefaultLeaf(_name, null, this);
			} else {
				terminalNode = new DefaultBranch(_name, null, initialCapacity, this);
			}
		} else {
			terminalNode = null;
		}
		isAlias = false;
		terminalActual = _terminalActual;
	}
	
	AbstractTerminal(final String _name, final Static.Branch _parent, final boolean _isAlias, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode, final boolean hasTerminal, final Terminal.Actual _terminalActual) {
		// Only this constructor takes an alias flag; the other two always set isAlias to false.
		super(_name, _parent, null, _location, _original, _dynamicNode);
		if(hasTerminal) {
			if(initialCapacity == null) {
				terminalNode = new DefaultLeaf(_name, null, this);
			} else {
				terminalNode = new DefaultBranch(_name, null, initialCapacity, this);
			}
		} else {
			terminalNode = null;
		}
		isAlias = _isAlias;
		terminalActual = _terminalActual;
	}
	
	/**
	 * The terminal tree is locked first, then the dynamic side.
	 */
	@Override
	public void lockTree() {
		if(getTerminalNode() != null) {
			getTerminalNode().lockTree();
		}
		super.lockTree();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	void childrenModified() {
		// Once resolved, every terminal on the root path from the top down to this one has its
		// indirect node detached, and that node's indirect children are moved up to its former
		// parent. The children are copied into a Vector first because setParent changes the entry
		// set being read.
		if(isResolved() && (getTerminalNode() != null)) {
			List<Terminal.Node> rootList = getTerminalNode().getRootList();
			for(Terminal.Node terminalNode : rootList) {
				final Terminal terminal = terminalNode.getTerminal();
				if(terminalNode.getTerminal().getIndirectNode() != null) {
					Indirect.Branch parent = terminal.getIndirectNode().getParent();
					terminal.getIndirectNode().setParent(null);
					if(terminal.getIndirectNode() instanceof Indirect.Branch) {
						for(Map.Entry<String, Indirect.Node> entry : new Vector<Map.Entry<String,Indirect.Node>>(((Indirect.Branch) terminal.getIndirectNode()).entrySet())) {
							entry.getValue().setParent(parent);
						}
					}
				}
			}
		}
		super.childrenModified();
	}
	
	public Terminal.Node getTerminalNode() {
		return terminalNode;
	}
	
	public Terminal.Actual getTerminalActual() {
		return terminalActual;
	}
	
	public boolean isAlias() {
		return isAlias;
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })			// iterating a list requires iterating as Object
	public void addDeclarationList(List declList) {
		// Only a terminal with branch children can take members.
		if(!(getTerminalNode() instanceof Terminal.Branch)) {
			throw new UnsupportedOperationException();
		}
		
		for(Object declaration : declList) {
			Terminal terminal = null;
			if(declaration == null) {
				continue;
			}
			
			for(Object element : (List) declaration) {
				if(element instanceof Terminal) {
					terminal = (Terminal) element;
					continue;
				}
				if(element instanceof Pair) {
					if(terminal == null) {
						continue;
					}
					if(((Dynamic.Branch) getDynamicNode()).get(((Pair<String,Location>) element).a) != null) {
						if(duplicateMembers == null) {
							duplicateMembers = new Vector<Pair<String,Location>>();
						}
						duplicateMembers.add(new Pair<String,Location>(((Pair<String,Location>) element).a,((Pair<String,Location>) element).b));
					} else {
						terminal.copy(((Pair<String,Location>) element).a, (Terminal.Branch) getTerminalNode(), terminal.isOpaque(), ((Pair<String,Location>) element).b, (Indirect.Branch) terminal.getIndirectNode(), true);
					}
				}
			}
		}
	}
	
	@Override
	public void addParameterList(List paramList) {
		if(!(getTerminalNode() instanceof Terminal.Branch)) {
			throw new UnsupportedOperationException();
		}
		
		for(Object element : paramList) {
			if(element instanceof Parameter) {
				Parameter parameter = (Parameter) element;
				parameter.copy(parameter.getParameterNode().getName(), (Terminal.Branch) getTerminalNode(), parameter.isOpaque(), parameter.getLocation(), (Indirect.Branch) parameter.getIndirectNode(), true);
			}
		}
	}
	
	@Override
	protected boolean finish(ResolveTable resolveTable) {
		boolean retVal = true;
		if((getTerminalActual() instanceof DefaultActual) && !((DefaultActual) getTerminalActual()).finish(resolveTable)) {
			retVal = false;
		}
		if(duplicateMembers != null) {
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
	
	@SuppressWarnings("unchecked")
	protected void childCopy(final AbstractTerminal copy, boolean byValue) {
		if(getTerminalNode() instanceof Terminal.Branch) {
			for(Map.Entry<String, Terminal.Node> entry : (Terminal.Branch) getTerminalNode()) {
				Terminal terminal = entry.getValue().getTerminal();
				terminal.copy(entry.getKey(), (Terminal.Branch) copy.getTerminalNode(), terminal.isOpaque(), terminal.getLocation(), (Indirect.Branch) terminal.getIndirectNode(), byValue);
			}
		}
		super.childCopy(copy, byValue);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void addParameterConnections(List connList) {
		if(!(getTerminalNode() instanceof Terminal.Branch)) {
			throw new UnsupportedOperationException();
		}
		
		int index = 0;
		for(Pair<String,Parameter> pair : (List<Pair<String,Parameter>>) connList) {
			if(pair == null) {
				index++;
				continue;
			}
			DynamicIdentifier left = new DynamicIdentifier((Location) null);
			if(pair.a == null) {
				left.add("parameter#" + index);
			} else {
				left.add(pair.a);
			}
			new Parameter_Connection((Terminal.Branch) getTerminalNode(),left, pair.b, pair.b.getLocation(),null);
			index++;
		}
	}
}
