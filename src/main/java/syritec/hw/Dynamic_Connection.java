/*
 * Stores the connected value as the "!value" child of a one-slot branch node.
 */
package syritec.hw;

/* This dynamic represents a connection between two sub elements
 */
public class Dynamic_Connection
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_Connection( String _name, Dynamic.Branch _parent,
            Expression value)
    {
        super( _name, _parent, 1, true);
        if ( value != null)
            value.copy( "!value", (Dynamic.Branch) this.getDynamicNode());
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        // A null value is passed so that "!value" comes only through childCopy.
        Dynamic_Connection retVal =
		new Dynamic_Connection( _name, _parent, null);
        this.childCopy(retVal);
        return retVal;
    }

    public Expression getValue()
    {
        // Returns null when "!value" is missing or is not an Expression.
        final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode())
		.get("!value");
        if ( node != null && node.getDynamic() instanceof Expression)
            return (Expression) node.getDynamic();
        else
            return null;
    }
}
