/*
 * Wraps a node in a string-keyed tree so an element can sit in a hierarchy and be located, locked
 * and copied. The constructor picks the node shape: a null initialCapacity gives a leaf, any other
 * value gives a branch that can hold children, and hasDynamic false leaves no node at all. Each
 * node keeps a back reference to its owning Dynamic, so a tree walk can reach the element behind
 * each key. Subclasses store their parts as named children of the branch, and their copy methods
 * rely on childCopy to duplicate those children.
 */
package syritec.hw;

import java.util.Map;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;

abstract class AbstractDynamic
	implements Dynamic
{
    /* Inner types */
    protected static class DefaultBranch
	    extends AbstractBranch<String, Dynamic.Node, Dynamic.Branch>
	    implements Dynamic.Branch
    {
        private static final long serialVersionUID = 1L;

        /* Fields */
        private final AbstractDynamic dynamic;

        /* Constructors */
        protected DefaultBranch( String _name, Dynamic.Branch _parent,
                final Integer initialCapacity,
                AbstractDynamic _dynamic)
        {
            super ( _name, _parent, initialCapacity, Dynamic.Node.class, 
		    Dynamic.Branch.class);
            dynamic = _dynamic;
        }

        /* Methods */
        public Dynamic getDynamic()
        {
            return this.dynamic;
        }

        /**
         * The location pairs the root of the tree with this node.
         */
        public Location getLocation()
        {
            return new DynamicIdentifier( this.getRoot(), this);
        }
    }

    protected static class DefaultLeaf
	    extends AbstractLeaf<String, Dynamic.Node, Dynamic.Branch>
	    implements Dynamic.Node
    {
        private static final long serialVersionUID = 1L;

        /* Fields */
        private final Dynamic dynamic;

        /* Constructors */
        protected DefaultLeaf ( String _name, Dynamic.Branch _parent,
                Dynamic _dynamic)
        {
            super ( _name, _parent, Dynamic.Node.class);
            dynamic = _dynamic;
        }

        /* Methods */
        public Dynamic getDynamic()
        {
            return this.dynamic;
        }

        public Location getLocation()
        {
            return new DynamicIdentifier( this.getRoot(), this);
        }
    }

    /* Fields */
    private final Dynamic.Node dynamicNode;

    /* Constructors */
    public AbstractDynamic()
    {
        this.dynamicNode = null;
    }

    public AbstractDynamic( String _name, Dynamic.Branch _parent,
            Integer initialCapacity, boolean hasDynamic)
    {
        if ( hasDynamic)
        {
            if ( initialCapacity == null)
                this.dynamicNode = new DefaultLeaf ( _name, _parent, this);
            else
                this.dynamicNode = new DefaultBranch ( _name, _parent,
                        initialCapacity, this);
        }
        else
            this.dynamicNode = null;
    }

    /* Methods */
    public Dynamic.Node getDynamicNode()
    {
        return this.dynamicNode;
    }

    /**
     * Does nothing for an element built without a node.
     */
    public void lockTree()
    {
        if ( this.getDynamicNode() != null)
            this.getDynamicNode().lockTree();
    }

    /* Construction Helpers */
    protected void childCopy(AbstractDynamic copy)
    {
        // Leaves and absent nodes have no children to copy. When this node is a branch, the copy
        // must also have a branch node, or the cast below fails.
        if ( !(this.getDynamicNode() instanceof DefaultBranch))
            return;
        // Each child copies itself under its own key into the copy's branch, so the whole subtree
        // is duplicated recursively.
        for ( final Map.Entry<String,Dynamic.Node> entry :
                (Dynamic.Branch) this.getDynamicNode())
            entry.getValue().getDynamic().copy( entry.getKey(),
                    (Dynamic.Branch) copy.getDynamicNode());
    }
}
