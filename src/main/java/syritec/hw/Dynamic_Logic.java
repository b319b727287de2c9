/*
 * Stores the target signal and the value to compute as the "!target" and "!value" children of a
 * two-slot branch node. getTarget and getValue read them back, returning null when a child is
 * absent or is not an Expression.
 */
package syritec.hw;

/* This dynamic runs specified netlist when target signal changes before the
 * calculation cycle boundary.
 */
public  class Dynamic_Logic
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_Logic( Expression target, Expression value)
    {
        // The node starts with no name and no parent, so a generated "UNNAMED_" name with a random
        // hex suffix is set right away.
        super( null, null, 2, true);
        this.getDynamicNode().setName(
                "UNNAMED_" +
                    this.hashCode() + "_" +
                    (Integer.toHexString(
                            (int) (Integer.MAX_VALUE * Math.random()))));
        if ( target != null)
            target.copy( "!target", (Dynamic.Branch) this.getDynamicNode());
        if ( value != null)
            value.copy( "!value", (Dynamic.Branch) this.getDynamicNode());
    }

    public Dynamic_Logic( String _name, Dynamic.Branch _parent,
            Expression target, Expression value)
    {
        // The parent is withheld until after naming; setParent below links the node to _parent.
        super( _name, null, 2, true);
        if ( _name == null)
        {
            // With a parent, a hash of 100 and 3 existing children give code 100 ^ 3 = 103.
            int code = this.hashCode();
            if ( _parent != null)
                code ^= _parent.size();
            this.getDynamicNode().setName( "UNNAMED_" +
                        code + "_" +
                        (Integer.toHexString( (int) (Integer.MAX_VALUE
				* Math.random()))));
        }
        if ( _parent != null)
            this.getDynamicNode().setParent( _parent);
        if ( target != null)
            target.copy( "!target", (Dynamic.Branch) this.getDynamicNode());
        if ( value != null)
            value.copy( "!value", (Dynamic.Branch) this.getDynamicNode());
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        // Passing null for both keeps childCopy as the only source of "!target" and "!value" in
        // the copy.
        Dynamic_Logic retVal = new Dynamic_Logic( _name, _parent, null, null);
        this.childCopy(retVal);
        return retVal;
    }

    public Expression getTarget()
    {
        final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode())
		.get("!target");
        if ( node != null && node.getDynamic() instanceof Expression)
            return (Expression) node.getDynamic();
        else
            return null;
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
