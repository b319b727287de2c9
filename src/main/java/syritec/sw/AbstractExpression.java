/*
 * Base for expressions that each own an Expression.Node and may also own a Dynamic.Node. One
 * constructor hangs the expression node under an expression parent and makes no dynamic node. The
 * other makes a leaf in the Dynamic tree and an expression node with no parent. A null initial
 * capacity gives a leaf expression with no operands, and any other value gives a branch that can
 * hold operands. childCopy lets a subclass's copy method copy each operand under the copy's own
 * expression node.
 */
package syritec.sw;

import java.util.Map;

import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;

abstract class AbstractExpression implements Expression {
    /* Inner Classes */
    protected static class DefaultBranch extends AbstractBranch<String, Expression.Node, Expression.Branch> implements Expression.Branch {
        private static final long serialVersionUID = 1L;

        private final AbstractExpression expression;

        protected DefaultBranch(final String _name, final Expression.Branch _parent, final Integer initialCapacity, final AbstractExpression _expression) {
            super(_name, _parent, initialCapacity, Expression.Node.class, Expression.Branch.class);
            this.expression = _expression;
        }

        public Expression getExpression() {return this.expression;}
    }

    protected static class DefaultLeaf extends AbstractLeaf<String, Expression.Node, Expression.Branch> implements Expression.Node {
        private static final long serialVersionUID = 1L;

        private final AbstractExpression expression;

        protected DefaultLeaf(final String _name, final Expression.Branch _parent, final AbstractExpression _expression) {
            super(_name, _parent, Expression.Node.class);
            this.expression = _expression;
        }

        public Expression getExpression() {return this.expression;}
    }

    protected static class DynamicLeaf extends AbstractLeaf<String, Dynamic.Node, Dynamic.Branch> implements Dynamic.Node {
        private static final long serialVersionUID = 1L;

        protected DynamicLeaf(final String _name, final Dynamic.Branch _parent) {
            super(_name, _parent, Dynamic.Node.class);
        }
    }

    /* Fields */
    private final Expression.Node expressionNode;
    private final Dynamic.Node dynamicNode;

    /* Constructors */
    public AbstractExpression(final String _name, final Expression.Branch _parent, final Integer initialCapacity, final boolean hasExpression) {
        // An expression built under an expression parent is an operand, and getDynamicNode returns
        // null for it.
        this.dynamicNode = null;
        // When hasExpression is false, getExpressionNode returns null and childCopy copies
        // nothing.
        this.expressionNode = hasExpression ? this.newExpressionNode(_name, _parent, initialCapacity) : null;
    }

    public AbstractExpression(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity, final boolean hasExpression) {
        this.dynamicNode = new DynamicLeaf(_name, _parent);
        // The expression node has a null parent, so it is the root of this expression's operand
        // tree; it takes the same name as the dynamic leaf.
        this.expressionNode = hasExpression ? this.newExpressionNode(_name, null, initialCapacity) : null;
    }

    private Expression.Node newExpressionNode(final String _name, final Expression.Branch _parent, final Integer initialCapacity) {
        if (initialCapacity == null) return new DefaultLeaf(_name, _parent, this);
        return new DefaultBranch(_name, _parent, initialCapacity, this);
    }

    /* Methods */
    @Override public Expression.Node getExpressionNode() {return this.expressionNode;}
    @Override public Dynamic.Node getDynamicNode() {return this.dynamicNode;}

    /* Construction Helpers */
    protected void childCopy(final AbstractExpression copy) {
        // Only a branch holds operands, so a leaf or a null expression node skips the loop. If
        // this node is a branch, copy must already have a branch expression node, or the cast
        // fails.
        if (this.getExpressionNode() instanceof DefaultBranch) {
            for (final Map.Entry<String,Expression.Node> entry : (Expression.Branch)this.getExpressionNode()) {
                // Each operand copies itself under its own name into the copy's node, following
                // the branch's iteration order.
                entry.getValue().getExpression().copy(entry.getKey(), (Expression.Branch)copy.getExpressionNode());
            }
        }
    }
}
