package syritec.hw;

import syritec.error.Location;

/* An expression is a dynamic that also owns a node in a tree of expression
 * nodes: its operands are the children of that node.
 */
public interface Expression
	extends Dynamic
{
    /* Inner types */
    public interface Node
	    extends syritec.tree.Node<String, Expression.Node, Expression.Branch>
    {
        /* The expression owning this node */
        public Expression getExpression();

        public Location getLocation();
    }

    public interface Branch
	    extends Expression.Node,
		    syritec.tree.Branch<String, Expression.Node,
			    Expression.Branch>
    {
    }

    /* Methods */
    public Expression.Node getExpressionNode();

    /* Deep copies named _name under _parent */
    public Expression copy( String _name, Expression.Branch _parent);

    public Expression copy( String _name, Dynamic.Branch _parent);

    public boolean isConstant();

    /* The integer value, or null when it is not known */
    public Integer getInteger();

    /* The bit width, or null when it is not known */
    public Integer getWidth();

    public boolean isSame( Expression expression);

    /* The referenced dynamic node, or null */
    public Dynamic.Node resolveTarget();

    /* A copy with binding in place of the references to the innermost
     * generate
     */
    public Expression bindGenerateReference( Expression binding);
}
