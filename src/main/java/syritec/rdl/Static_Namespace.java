/*
 * Ties one level of the static namespace to a branch of the Static.Node tree. The constructor
 * builds a NamespaceBranch under the given parent that points back to this object, so getStatic on
 * that node leads back to the namespace. The branch gives its location as an identifier from the
 * tree root to itself, while the namespace keeps the source location it was given.
 */
package syritec.rdl;

import syritec.error.Location;
import syritec.tree.AbstractBranch;

/**
 * A level of the static namespace, holding definitions and further namespaces.
 */
public class Static_Namespace implements Static {
	static class NamespaceBranch extends AbstractBranch<String, Static.Node, Static.Branch>
			implements Static.Branch {
		private static final long serialVersionUID = 1L;
		
		private final Static_Namespace namespace;
		
		protected NamespaceBranch(final String _name, final Static.Branch _parent,
				final int initialCapacity, final Static_Namespace _namespace) {
			super(_name, _parent, initialCapacity, Static.Node.class, Static.Branch.class);
			namespace = _namespace;
		}
		
		public Static getStatic() {
			return namespace;
		}
		
		public Location getLocation() {
			// A new identifier is built on each call, from the branch's root at the time of the
			// call.
			return new StaticIdentifier(getRoot(),this,namespace.getLocation());
		}
	}
	
	private final Static.Branch staticNode;
	private final Location location;
	
	public Static_Namespace(String _name, Static.Branch _parent, Integer initialCapacity, Location _location) {
		location = _location;
		staticNode = new NamespaceBranch(_name, _parent, initialCapacity == null ? -1 : initialCapacity, this);
	}
	
	public Static.Node getStaticNode() {
		return staticNode;
	}
	
	public Location getLocation() {
		return location;
	}
}
