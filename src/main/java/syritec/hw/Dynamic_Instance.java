/*
 * Keeps the name of the instantiated module beside a node that is always a branch; copy reuses
 * that name and copies all children.
 */
package syritec.hw;

/* This dynamic represents an instance of a module
 */
public class Dynamic_Instance
	extends AbstractDynamic
{
    /* Fields */
    private final String moduleName;

    /* Constructors */
    public Dynamic_Instance( String _name, Dynamic.Branch _parent,
            String _moduleName)
    {
        // -1 is not null, so the node is a branch; new String needs a non-null module name.
        super( _name, _parent, -1, true);
        moduleName = new String( _moduleName);
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        Dynamic_Instance retVal = new Dynamic_Instance( _name, _parent, 
		    this.moduleName);
        this.childCopy(retVal);
        return retVal;
    }

    public String getModuleName()
    {
        return this.moduleName;
    }
}
