package syritec.sw;

/**
 * A software element; each one owns a node in a Dynamic.Node tree.
 */
public interface Dynamic {
    public static interface Node extends syritec.tree.Node<String, Dynamic.Node, Dynamic.Branch> {
    }

    public static interface Branch extends Dynamic.Node, syritec.tree.Branch<String, Dynamic.Node, Dynamic.Branch> {
    }

    /** A deep copy named _name under _parent. */
    public Dynamic copy(final String _name, final Dynamic.Branch _parent);

    public Dynamic.Node getDynamicNode();
}
