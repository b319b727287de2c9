package syritec.hw;

import syritec.error.Location;

/* Every hardware element is a dynamic.  Each dynamic owns a node in a tree of
 * dynamic nodes, by which it is named and placed.
 */
public interface Dynamic
{
    /* Inner types */
    public interface Node
	    extends syritec.tree.Node<String, Dynamic.Node, Dynamic.Branch>
    {
        /* The dynamic owning this node */
        public Dynamic getDynamic();

        public Location getLocation();
    }

    public interface Branch
	    extends Dynamic.Node,
		    syritec.tree.Branch<String, Dynamic.Node, Dynamic.Branch>
    {
    }

    /* Methods */
    public Dynamic.Node getDynamicNode();

    /* Deep copy named _name under _parent */
    public Dynamic copy( String _name, Dynamic.Branch _parent);
}
