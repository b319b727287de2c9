/*
 * Holds an array's bound as the "!bound" child of a two-slot branch, and can nest further arrays,
 * one per enclosing generate level. Constructors given a null name invent "UNNAMED_" plus a hash
 * code and a random hex suffix. They build the node detached, so the name is set before setParent
 * attaches it. The generate-based constructor turns a chain of nested Dynamic_Generate nodes into
 * a chain of nested arrays and hangs the given dynamic under the innermost one.
 */
package syritec.hw;

import java.util.LinkedList;

/* This dynamic holds state information necessary to assist during elaboration
 * of recursively defined array structures.
 */
public class Dynamic_Array
	extends AbstractDynamic
{
    /* Constructors */
    public Dynamic_Array(Expression bound)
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

    public Dynamic_Array( String _name, Dynamic.Branch _parent,
            Expression bound)
    {
        super( _name, null, 2, true);
        if ( _name == null)
        {
            // With a parent, its child count is mixed in: a hash code of 100 and three existing
            // children give 100 ^ 3 = 103.
            int code = this.hashCode();
            if ( _parent != null)
                code ^= _parent.size();
            this.getDynamicNode().setName(
                    "UNNAMED_" +
                        code + "_" +
                        (Integer.toHexString(
                                (int) (Integer.MAX_VALUE * Math.random()))));
        }
        if ( _parent != null)
            this.getDynamicNode().setParent( _parent);
        if ( bound != null)
            bound.copy( "!bound", (Dynamic.Branch) this.getDynamicNode());
    }

    public Dynamic_Array( String _name, Dynamic.Branch _parent,
            Dynamic_Generate generate, Dynamic dynamic)
    {
        super( _name, null, 2, true);

        /* Set name/parent */
        if ( _name == null)
        {
            int code = this.hashCode();
            if ( _parent != null)
                code ^= _parent.size();
            this.getDynamicNode().setName(
                    "UNNAMED_" +
                        code + "_" +
                        (Integer.toHexString(
                                (int) (Integer.MAX_VALUE * Math.random()))));
        }
        if( _parent != null)
            this.getDynamicNode().setParent( _parent);

        /* Handle null generate */
        if ( generate == null)
            return;

        /* Compile bounds list */
        final LinkedList<Expression> boundList = new LinkedList<Expression>();
        // Walks up through enclosing Dynamic_Generate nodes, adding each bound at the front, so
        // the outermost bound ends up first. For g2 inside g1 inside a module, the list is [bound
        // of g1, bound of g2].
        Dynamic.Node node = generate.getDynamicNode();
        boundList.addFirst( generate.getBound());
        while ( node.getParent() != null &&
                node.getParent().getDynamic() instanceof Dynamic_Generate)
        {
            node = node.getParent();
            boundList.addFirst(((Dynamic_Generate) node.getDynamic()).getBound());
        }
        // The outermost bound goes to this array; each remaining bound gets a new unnamed array
        // nested in the previous one.
        boundList.removeFirst().copy( "!bound", 
		(Dynamic.Branch) this.getDynamicNode());

        /* Add extra arrays */
        Dynamic_Array array = this;
        while ( !boundList.isEmpty())
        {
            final Expression bound = boundList.removeFirst();
            array = new Dynamic_Array( null, 
		    (Dynamic.Branch) array.getDynamicNode(), bound);
	}

        /* Assign dynamic */
        dynamic.getDynamicNode().setParent( 
		(Dynamic.Branch) array.getDynamicNode());
    }

    /* Methods */
    public Dynamic copy( String _name, Dynamic.Branch _parent)
    {
        // The bound is passed as null because childCopy brings over the existing "!bound" child,
        // along with any nested arrays.
        Dynamic_Array retVal = new Dynamic_Array( _name, _parent, null);
        this.childCopy(retVal);
        return retVal;
    }

    public Expression getBound()
    {
        // Returns null when there is no "!bound" child or when it holds something other than an
        // Expression.
        final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode())
		.get("!bound");
        if ( node != null && node.getDynamic() instanceof Expression)
        {
            return (Expression) node.getDynamic();
        }
        else
            return null;
    }
}
