package syritec.sw;

/**
 * A software expression; its operands are the children of its Expression.Node.
 */
public interface Expression extends Dynamic {
    public static interface Node extends syritec.tree.Node<String, Expression.Node, Expression.Branch> {
        public Expression getExpression();
    }

    public static interface Branch extends Expression.Node, syritec.tree.Branch<String, Expression.Node, Expression.Branch> {
    }

    /** A deep copy named _name under _parent. */
    public Expression copy(final String _name, final Expression.Branch _parent);
    @Override public Expression copy(final String _name, final Dynamic.Branch _parent);

    public Expression.Node getExpressionNode();

    public boolean isConstant();
    /** The integer value, or null when it is not known. */
    public Integer getInteger();
    /** Whether expression is structurally the same as this. */
    public boolean isSame(final Expression expression);
}
