package syritec.hw;

import syritec.util.Pair;

/* This dynamic represents a wire, whose width is given by an expression.
 */
public class Dynamic_Wire
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_Wire( String _name, Dynamic.Branch _parent,
            Expression width)
    {
        super( _name, _parent, 1, true);
        if ( width != null)
            width.copy( "!width", (Dynamic.Branch) this.getDynamicNode());
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        Dynamic_Wire retVal = new Dynamic_Wire( _name, _parent, null);
        this.childCopy(retVal);
        return retVal;
    }

    /* The width expression and its value as a bit width */
    public Pair<Expression,Integer> getWidth()
    {
        final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode())
		.get("!width");
        if ( node != null && node.getDynamic() instanceof Expression)
        {
            final Expression width = (Expression) node.getDynamic();
            return new Pair<Expression,Integer>( width, width.getInteger());
        }
        else
            return new Pair<Expression,Integer>( null, null);
    }
}
