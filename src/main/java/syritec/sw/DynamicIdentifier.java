package syritec.sw;

import syritec.tree.AbstractIdentifier;

/**
 * The path from a base node to a node of the Dynamic tree.
 */
public class DynamicIdentifier extends AbstractIdentifier<String, Dynamic.Node, Dynamic.Branch> {
    private static final long serialVersionUID = 1L;

    public DynamicIdentifier(final Dynamic.Node _base, final Dynamic.Node _node) {
        super(_base, _node, Dynamic.Branch.class, Dynamic.Node.class);
    }
}
