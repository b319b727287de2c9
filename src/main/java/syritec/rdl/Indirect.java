package syritec.rdl;

/**
 * An entry of the copy lineage: each copy is a child of the object it was copied
 * from, so the root is the definition.
 */
public interface Indirect {
	interface Node extends syritec.tree.Node<String, Indirect.Node, Indirect.Branch> {
		Indirect getIndirect();
	}
	
	interface Branch extends Indirect.Node, syritec.tree.Branch<String, Indirect.Node, Indirect.Branch> {
	}
	
	/**
	 * @return the node of this object in the static namespace, or null.
	 */
	Static.Node getStaticNode();
}
