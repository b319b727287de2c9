package syritec.hw;

import syritec.error.Location;
import syritec.tree.AbstractIdentifier;

/* The path from a base node to another node of the same dynamic tree
 */
public class DynamicIdentifier
	extends AbstractIdentifier<String, Dynamic.Node, Dynamic.Branch>
	implements Location
{
    private static final long serialVersionUID = 1L;

    /* Constructors */
    public DynamicIdentifier( Dynamic.Node _base, Dynamic.Node _node)
    {
        super( _base, _node, Dynamic.Branch.class, Dynamic.Node.class);
    }
}
