package syritec.hw;

/* This dynamic can be inside a module, function, or group.  It represents a
 * value that may be specified from outside of the hierarchy.  The dynamic also
 * defines a unnamed global parameter (multiple parameters can share the same
 * key) used to assosiate a global identifier.
 */
public class Dynamic_Parameter
	extends AbstractDynamic
{
    /* Fields */
    private final boolean local;
    private final String groupName;

    /* Constructors */
    public Dynamic_Parameter( String _name, Dynamic.Branch _parent,
            Expression value, boolean _local, String _groupName)
    {
        // Capacity 1 holds the single "!value" child.
        super( _name, _parent, 1, true);
        // Without a value, an Expression_ConstantInt is added as "!value". A freshly built
        // parameter therefore always has a value child.
        if ( value != null)
            value.copy( "!value", (Dynamic.Branch) this.getDynamicNode());
        else
            new Expression_ConstantInt( "!value",
                    (Dynamic.Branch) this.getDynamicNode(), 1, null, null);
        local = _local;
        groupName = _groupName;
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        // The value is null, so the copy first gets the default "!value". childCopy then adds the
        // original's "!value" under the same key. local and groupName are carried over unchanged.
        Dynamic_Parameter retVal = new Dynamic_Parameter( _name, _parent, null,
                this.local, this.groupName);
        this.childCopy(retVal);
        return retVal;
    }

    public boolean isLocal()
    {
        return this.local;
    }

    public String getGroupName()
    {
        return this.groupName;
    }

    public Expression getValue()
    {
        final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode())
		.get("!value");
        if ( node != null && node.getDynamic() instanceof Expression)
            return (Expression) node.getDynamic();
        else
            return null;
    }
}
