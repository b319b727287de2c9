/*
 * Holds a parameter's value as the "!value" child of a one-slot branch. copy rebuilds it through
 * childCopy, and getValue reads it back, returning null if the child is absent or is not an
 * Expression.
 */
package syritec.hw;

public class Dynamic_DefParam
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_DefParam( String _name, Dynamic.Branch _parent,
            Expression value)
    {
        super( _name, _parent, 1, true);
        if ( value != null)
            value.copy( "!value", (Dynamic.Branch) this.getDynamicNode());
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        // A null value means "!value" comes only from childCopy.
        Dynamic_DefParam retVal = 
		new Dynamic_DefParam( _name, _parent, null);
        this.childCopy(retVal);
        return retVal;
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
