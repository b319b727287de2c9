package syritec.rdl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.util.Pair;

abstract class AbstractDynamic implements Dynamic {
	static class DefaultBranch extends AbstractBranch<String, Dynamic.Node, Dynamic.Branch>
			implements Dynamic.Branch {
		private static final long serialVersionUID = 1L;
		
		private final AbstractDynamic dynamic;
		
		protected DefaultBranch(final String _name, final Dynamic.Branch _parent,
				final int initialCapacity, final AbstractDynamic _dynamic) {
			super(_name, _parent, initialCapacity, Dynamic.Node.class, Dynamic.Branch.class);
			dynamic = _dynamic;
		}
		
		public Dynamic getDynamic() {
			return dynamic;
		}
		
		public Location getLocation() {
			return new DynamicIdentifier(getRoot(),this,null);
		}
		
		public Dynamic.Branch getConcreteParent() {
			return concreteParent(this);
		}
		
		@Override
		protected void modified(boolean structural) {
			dynamic.childrenModified();
		}
	}
	
	static class DefaultLeaf extends AbstractLeaf<String, Dynamic.Node, Dynamic.Branch>
			implements Dynamic.Node {
		private static final long serialVersionUID = 1L;
		
		private final AbstractDynamic dynamic;
		
		protected DefaultLeaf(final String _name, final Dynamic.Branch _parent,
				final AbstractDynamic _dynamic) {
			super(_name, _parent, Dynamic.Node.class);
			dynamic = _dynamic;
		}
		
		public Dynamic getDynamic() {
			return dynamic;
		}
		
		public Location getLocation() {
			return new DynamicIdentifier(getRoot(),this,null);
		}
		
		public Dynamic.Branch getConcreteParent() {
			return concreteParent(this);
		}
	}
	
	/**
	 * The node of a named definition in the static namespace.
	 */
	static class StaticLeaf extends AbstractLeaf<String, Static.Node, Static.Branch>
			implements Static.Node {
		private static final long serialVersionUID = 1L;
		
		private final AbstractDynamic dynamic;
		
		protected StaticLeaf(final String _name, final Static.Branch _parent,
				final AbstractDynamic _dynamic) {
			super(_name, _parent, Static.Node.class);
			dynamic = _dynamic;
		}
		
		public Static getStatic() {
			return dynamic;
		}
		
		public Location getLocation() {
			return new StaticIdentifier(getRoot(),this,dynamic.getLocation());
		}
	}
	
	/**
	 * The entry of an object in the copy lineage; its children are the copies made of it.
	 */
	static class IndirectBranch extends AbstractBranch<String, Indirect.Node, Indirect.Branch>
			implements Indirect.Branch {
		private static final long serialVersionUID = 1L;
		
		private static long count = 0;
		
		private final AbstractDynamic dynamic;
		
		protected IndirectBranch(final Indirect.Branch _parent, final AbstractDynamic _dynamic) {
			super(Long.toString(count++), _parent, -1, Indirect.Node.class, Indirect.Branch.class);
			dynamic = _dynamic;
		}
		
		public Indirect getIndirect() {
			return dynamic;
		}
	}
	
	private final Dynamic.Node dynamicNode;
	private final Indirect.Node indirectNode;
	private final Static.Node staticNode;
	private final Location location;
	private boolean resolved = false;
	
	/**
	 * An object that lives in a typed tree and is shown in the dynamic tree by the given proxy node.
	 */
	AbstractDynamic(final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode) {
		location = _location;
		dynamicNode = _dynamicNode;
		staticNode = null;
		indirectNode = new IndirectBranch(_original, this);
	}
	
	/**
	 * An object under a dynamic branch.  Without a given node it makes its own: a leaf when
	 * initialCapacity is null, a branch otherwise (negative for the default size).
	 */
	AbstractDynamic(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode) {
		location = _location;
		dynamicNode = (_dynamicNode != null ? _dynamicNode : newNode(_name, _parent, initialCapacity));
		staticNode = null;
		indirectNode = new IndirectBranch(_original, this);
	}
	
	/**
	 * A named definition under a static branch; its dynamic node is a root.
	 */
	AbstractDynamic(final String _name, final Static.Branch _parent, final Integer initialCapacity, final Location _location, final Indirect.Branch _original, final Dynamic.Node _dynamicNode) {
		location = _location;
		dynamicNode = (_dynamicNode != null ? _dynamicNode : newNode(_name, null, initialCapacity));
		staticNode = new StaticLeaf(_name, _parent, this);
		indirectNode = new IndirectBranch(_original, this);
	}
	
	private Dynamic.Node newNode(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity) {
		if(initialCapacity == null) {
			return new DefaultLeaf(_name, _parent, this);
		}
		return new DefaultBranch(_name, _parent, initialCapacity, this);
	}
	
	static Dynamic.Branch concreteParent(final Dynamic.Node node) {
		Dynamic.Branch branch = node.getParent();
		while((branch != null) && (!(branch.getDynamic() instanceof Dynamic_Unit)) && (!(branch.getDynamic() instanceof Dynamic_Platform)) && (!(branch.getDynamic() instanceof Dynamic_Map))) {
			branch = branch.getParent();
		}
		return branch;
	}
	
	public Dynamic.Node getDynamicNode() {
		return dynamicNode;
	}
	
	public Indirect.Node getIndirectNode() {
		return indirectNode;
	}
	
	public Static.Node getStaticNode() {
		return staticNode;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public boolean isOpaque() {
		return false;
	}
	
	public boolean isResolved() {
		return resolved;
	}
	
	public boolean isProxyResolved() {
		return isResolved();
	}
	
	public void lockTree() {
		getDynamicNode().lockTree();
	}
	
	/**
	 * Called when the children change.  A resolved object that changes is no longer
	 * a copy of its original: it leaves the lineage, and its copies move up to its original.
	 */
	void childrenModified() {
		if(isResolved() && (getIndirectNode() != null)) {
			Indirect.Branch parent = getIndirectNode().getParent();
			getIndirectNode().setParent(null);
			if(getIndirectNode() instanceof Indirect.Branch) {
				for(Map.Entry<String, Indirect.Node> entry : new Vector<Map.Entry<String,Indirect.Node>>(((Indirect.Branch) getIndirectNode()).entrySet())) {
					entry.getValue().setParent(parent);
				}
			}
		}
	}
	
	/**
	 * The static definition at the root of the lineage, or null.
	 */
	private static Static.Node definition(final Dynamic _dynamic) {
		if(_dynamic.getIndirectNode() == null) {
			return null;
		}
		return _dynamic.getIndirectNode().getRoot().getIndirect().getStaticNode();
	}
	
	/**
	 * Compares the named definitions two objects come from.
	 * 
	 * @return TRUE or FALSE if both come from named definitions and these are or are not
	 *         the same; null if a structural comparison is needed.
	 */
	Boolean namedMatch(final Dynamic _dynamic) {
		Static.Node mine = definition(this);
		Static.Node other = definition(_dynamic);
		if((mine == null) || (other == null)) {
			return null;
		}
		return mine == other;
	}
	
	/**
	 * Compares the members of two objects pairwise, by name and by type, leaving
	 * out their internals.
	 */
	static boolean membersMatch(final Dynamic _left, final Dynamic _right) {
		Pair.Iterator<Map.Entry<String, Dynamic.Node>, Map.Entry<String, Dynamic.Node>> i
			= new Pair.Iterator<Map.Entry<String, Dynamic.Node>, Map.Entry<String, Dynamic.Node>>(
					new UnifyFilter<String, Dynamic.Node>((Dynamic.Branch) _left.getDynamicNode()),
					new UnifyFilter<String, Dynamic.Node>((Dynamic.Branch) _right.getDynamicNode()));
		
		while(i.hasNext()) {
			Pair<Map.Entry<String, Dynamic.Node>, Map.Entry<String, Dynamic.Node>> pair = i.next();
			if((pair.a == null) || (pair.b == null) || !pair.a.getKey().equals(pair.b.getKey())
					|| !pair.a.getValue().getDynamic().typeMatch(pair.b.getValue().getDynamic())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copies the children of this object's own dynamic branch into the copy.
	 */
	protected void childCopy(final Dynamic copy, final boolean byValue) {
		if(!(getDynamicNode() instanceof DefaultBranch)) {
			return;
		}
		for(Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode()) {
			Dynamic dynamic = entry.getValue().getDynamic();
			dynamic.copy(entry.getKey(), (Dynamic.Branch) copy.getDynamicNode(), dynamic.isOpaque(), dynamic.getLocation(), (Indirect.Branch) dynamic.getIndirectNode(), byValue);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void addDeclarationList(List declList) {
		throw new UnsupportedOperationException();
	}
	
	@SuppressWarnings("rawtypes")
	public void addParameterList(List paramList) {
		throw new UnsupportedOperationException();
	}
	
	@SuppressWarnings("rawtypes")
	public void addParameterConnections(List connList) {
		throw new UnsupportedOperationException();
	}
	
	public boolean resolve(Handler handler, Config config, boolean map) {
		if(handler instanceof ResolveTable) {
			return resolve((ResolveTable) handler, new HashSet<String>(), false, true);
		}
		
		ResolveTable resolveTable = new ResolveTable(handler, config, map);
		boolean retVal = true;
		if(!resolve(resolveTable, new HashSet<String>(), false, true)) {
			retVal = false;
		}
		if(!finish(resolveTable)) {
			retVal = false;
		}
		if(!resolveTable.finish()) {
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Resolves this object.
	 * 
	 * @param callback  false on the first call, which also resolves the children;
	 *                  true when the table calls back after a trigger fired.
	 * @param general   true for general resolution, false for the resolution of a template.
	 * @return false if an error was reported.
	 */
	protected boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = true;
		if(!callback && !resolveChildren(resolveTable, markSet, general)) {
			retVal = false;
		}
		resolveComplete(resolveTable, markSet, general);
		return retVal;
	}
	
	/**
	 * Tells the table that this object exists and resolves each child not yet resolved.
	 */
	boolean resolveChildren(ResolveTable resolveTable, Set<String> markSet, boolean general) {
		boolean retVal = true;
		if(!resolveTable.exists(this)) {
			retVal = false;
		}
		if(!(getDynamicNode() instanceof Dynamic.Branch)) {
			return retVal;
		}
		
		// Resolving a child may replace it, so walk the children as they are now.
		List<Dynamic> children = new Vector<Dynamic>();
		for(Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode()) {
			children.add(entry.getValue().getDynamic());
		}
		for(Dynamic child : children) {
			if(child.isResolved()) {
				continue;
			}
			if(child instanceof AbstractDynamic) {
				if(!((AbstractDynamic) child).resolve(resolveTable, markSet, false, general)) {
					retVal = false;
				}
			} else {
				if(!child.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap())) {
					retVal = false;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Marks this object resolved and fires the triggers waiting on it.
	 */
	void resolveComplete(ResolveTable resolveTable, Set<String> markSet, boolean general) {
		resolved = true;
		resolveTable.proxy(this);
		resolveTable.complete(this, markSet, general);
	}
	
	/**
	 * Runs the checks after resolution on this object and all below it.
	 * 
	 * @return false if an error was reported.
	 */
	protected boolean finish(ResolveTable resolveTable) {
		boolean retVal = true;
		if(getDynamicNode() instanceof Dynamic.Branch) {
			for(Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode()) {
				Dynamic dynamic = entry.getValue().getDynamic();
				if((dynamic instanceof AbstractDynamic) && !((AbstractDynamic) dynamic).finish(resolveTable)) {
					retVal = false;
				}
			}
		}
		return retVal;
	}
}
