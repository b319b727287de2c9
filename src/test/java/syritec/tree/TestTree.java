/*
 * Defines the string-named node types the tree tests use: a TNode and TBranch interface pair, a
 * TLeaf and a TDir built on the abstract leaf and branch classes, and id(), which builds an
 * identifier from a base node and a path with "/" as separator and ".." as the parent step.
 */
package syritec.tree;

/**
 * A plain tree of strings for the tree tests.
 */
final class TestTree {
    interface TNode extends Node< String , TNode , TBranch > {}

    interface TBranch extends TNode, Branch< String , TNode , TBranch > {}

    static class TLeaf extends AbstractLeaf< String , TNode , TBranch > implements TNode {
        private static final long serialVersionUID = 1L;

        /**
         * The tests rely on a non-null parent adding the leaf to it, while null makes a parentless
         * node.
         */
        TLeaf(String _name, TBranch _parent) {
            super(_name, _parent, TNode.class);
        }
    }

    static class TDir extends AbstractBranch< String , TNode , TBranch > implements TBranch {
        private static final long serialVersionUID = 1L;

        TDir(String _name, TBranch _parent) {
            super(_name, _parent, -1, TNode.class, TBranch.class);
        }
    }

    static AbstractIdentifier< String , TNode , TBranch > id(TNode _base, String _path) {
        return new AbstractIdentifier< String , TNode , TBranch >(_base, _path, "/", "..",
                TBranch.class, TNode.class);
    }

    private TestTree() {}
}
