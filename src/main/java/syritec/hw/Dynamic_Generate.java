/*
 * Holds a generate loop's bound as the "!bound" child of a two-slot branch, using the same
 * detached construction and "UNNAMED_" naming as Dynamic_Array. The static helpers wrap an
 * expression in ArraySelect operations indexed by references to generate nodes. generateReference
 * adds one level for a single generate; generateReferences adds one level for each enclosing
 * generate.
 */
package syritec.hw;

import java.util.LinkedList;

/* This dynamic holds state information necessary to assist during elaboration
 * of recursively defined array structures.
 */
public class Dynamic_Generate
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_Generate( Expression bound)
    {
        super( null, null, 2, true);
        this.getDynamicNode().setName(
                "UNNAMED_" +
                    this.hashCode() + "_" +
                    (Integer.toHexString(
                            (int) (Integer.MAX_VALUE * Math.random()))));
        if ( bound != null)
            bound.copy( "!bound", (Dynamic.Branch) this.getDynamicNode());
    }

    public Dynamic_Generate( String _name, Dynamic.Branch _parent,
            Expression bound)
    {
        super( _name, null, 2, true);
        if ( _name == null)
        {
            // The parent's child count is XORed into the hash code: a hash of 100 with 3 children
            // gives 103.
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
        if ( bound != null)
            bound.copy( "!bound", (Dynamic.Branch) this.getDynamicNode());
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        // The bound is left null; childCopy brings the "!bound" child.
        Dynamic_Generate retVal = new Dynamic_Generate( _name, _parent, null);
        this.childCopy(retVal);
        return retVal;
    }

    public Expression getBound()
    {
        final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode())
		.get("!bound");
        if ( node != null && node.getDynamic() instanceof Expression)
        {
            return (Expression) node.getDynamic();
        }
        else
            return null;
    }

    /* Static Methods */
    public static Expression generateReferences( Expression expression,
            Dynamic_Generate generate)
    {
        /* Handle null reference */
        if ( generate == null)
            return expression;

        /* Compile index expressions */
        final LinkedList<Expression> indexList = new LinkedList<Expression>();
        // Collects references from this generate outward through enclosing Dynamic_Generate nodes,
        // adding each at the front, so the outermost index comes first.
        Dynamic.Node node = generate.getDynamicNode();
        indexList.addFirst(
		new Expression_Reference(generate.getDynamicNode()));
        while ( node.getParent() != null
	        && node.getParent().getDynamic() instanceof Dynamic_Generate)
        {
            node = node.getParent();
            indexList.addFirst( new Expression_Reference(node));
        }

        /* Generate index references */
        Expression retVal = expression;
        // Each index wraps the result so far, outermost first: with g2 inside g1, expression e
        // becomes ArraySelect(ArraySelect(e, g1), g2).
        for ( final Expression index : indexList)
            retVal = new Expression_Operation(
		    Expression_Operation.Operation.ArraySelect, retVal, index);
        return retVal;
    }

    public static Expression generateReference( Expression expression,
            Dynamic_Generate generate)
    {
        // A null generate returns the expression unchanged.
        if ( generate == null)
            return expression;
        else
            return new Expression_Operation(
		    Expression_Operation.Operation.ArraySelect, expression,
                    new Expression_Reference(generate.getDynamicNode()));
    }
}
