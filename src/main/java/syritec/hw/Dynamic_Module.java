/*
 * Represents a module as a branch node whose children copy duplicates.
 */
package syritec.hw;

/* This dynamic represents a module
 */
public class Dynamic_Module
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_Module( String _name, Dynamic.Branch _parent,
            Integer initialCapacity)
    {
        // A null capacity becomes -1, so the node is always a branch; copy sizes its branch from
        // the current child count.
        super( _name, _parent, initialCapacity == null ? -1 : initialCapacity,
		    true);
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        Dynamic_Module retVal = new Dynamic_Module( _name, _parent, 
		    ((Dynamic.Branch) this.getDynamicNode()).size());
        this.childCopy(retVal);
        return retVal;
    }
}
