/*
 * Gives an element a tree of expression nodes alongside the dynamic tree it inherits, using the
 * same rule: a null capacity yields a leaf and any other value yields a branch. An expression
 * built under an Expression.Branch has no dynamic node. One built under a Dynamic.Branch gets a
 * dynamic leaf there and starts its own expression tree as a root of the same name. Locking, child
 * copying and the search for generate references all walk the expression tree; locking and copying
 * then continue into the dynamic part.
 */
package syritec.hw;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;

abstract class AbstractExpression
	extends AbstractDynamic
	implements Expression
{
    /* Inner Classes */
    protected static class DefaultBranch
	    extends AbstractBranch<String, Expression.Node, Expression.Branch>
	    implements Expression.Branch
    {
        private static final long serialVersionUID = 1L;

        /* Fields */
        private final AbstractExpression expression;

        /* Constructors */
        protected DefaultBranch( final String _name,
                final Expression.Branch _parent,
                final Integer initialCapacity,
                AbstractExpression _expression)
        {
            super( _name, _parent, initialCapacity, Expression.Node.class, 
		    Expression.Branch.class);
            expression = _expression;
        }

        /* Methods */
        public Expression getExpression()
        {
            return this.expression;
        }

	public Location getLocation()
	{
	    // Locates through the dynamic node of the root expression and through that of this node's
	    // own expression; the latter is null for expressions built under an Expression.Branch.
	    return new DynamicIdentifier(
		    this.getRoot().getExpression()
		    .getDynamicNode(), this.expression.getDynamicNode());
	}
    }

    protected static class DefaultLeaf
	    extends AbstractLeaf<String, Expression.Node, Expression.Branch>
	    implements Expression.Node
    {
        private static final long serialVersionUID = 1L;

        /* Fields */
        private final Expression expression;

        /* Constructors */
        protected DefaultLeaf( String _name, Expression.Branch _parent,
                Expression _expression)
        {
            super ( _name, _parent, Expression.Node.class);
            expression = _expression;
        }

        /* Methods */
        public Expression getExpression()
        {
            return this.expression;
        }

	public Location getLocation()
	{
	    return new DynamicIdentifier(
		    this.getRoot().getExpression()
		    .getDynamicNode(), this.expression.getDynamicNode());
	}
    }

    /* Fields */
    private final Expression.Node expressionNode;

    /* Constructors */
    public AbstractExpression( String _name, Expression.Branch _parent,
            Integer initialCapacity, boolean hasExpression)
    {
        // Nested expressions get no dynamic node.
        super();
        if ( hasExpression)
        {
            if ( initialCapacity == null)
                this.expressionNode = new DefaultLeaf ( _name, _parent,
                        this);
            else
                this.expressionNode = new DefaultBranch ( _name, _parent,
                        initialCapacity, this);
        }
        else
            this.expressionNode = null;
    }

    public AbstractExpression( String _name, Dynamic.Branch _parent,
            Integer initialCapacity, boolean hasExpression)
    {
        // The dynamic node is always a leaf here, and the expression tree built below has no
        // parent, so it becomes a root.
        super ( _name, _parent, null, true);
        if ( hasExpression)
        {
            if ( initialCapacity == null)
                this.expressionNode = new DefaultLeaf ( _name, null, this);
            else
                this.expressionNode = new DefaultBranch ( _name, null,
                        initialCapacity, this);
        }
        else
            this.expressionNode = null;
    }

    /* Methods */
    public Expression.Node getExpressionNode()
    {
        return this.expressionNode;
    }

    @Override
    public void lockTree()
    {
        // Locks the expression tree first, then the dynamic node through the superclass.
        if ( this.getExpressionNode() != null)
	    this.getExpressionNode().lockTree();
        super.lockTree();
    }

    /* Construction Helpers */
    protected void childCopy(AbstractExpression copy)
    {
        // DefaultBranch here means the expression branch nested in this class, which hides the one
        // in AbstractDynamic. This method overloads childCopy rather than overriding it.
        if ( this.getExpressionNode() instanceof DefaultBranch)
            for ( final Map.Entry<String,Expression.Node> entry :
                    (Expression.Branch) this.getExpressionNode())
                entry.getValue().getExpression()
		.copy( entry.getKey(),
                        (Expression.Branch) copy.getExpressionNode());
        // Dynamic children are copied after the expression children; this call resolves to
        // AbstractDynamic.childCopy.
        super.childCopy(copy);
    }

    /* Reference Helpers */
    protected void buildGenerateMap(
            Map<Dynamic_Generate,List<Expression_Reference>> generateMap)
    {
        // The base version adds no entries itself; it only descends. Each child must be an
        // AbstractExpression, or the cast below fails.
        if ( !(this.getExpressionNode() instanceof Expression.Branch))
            return;
        for ( final Map.Entry<String,Expression.Node> entry :
                (Expression.Branch) this.getExpressionNode())
            ((AbstractExpression) entry.getValue().getExpression())
		.buildGenerateMap(generateMap);
    }

    /* Default Generate Reference Handling */
    public Expression bindGenerateReference( Expression binding)
    {
        // The search and the binding run on a copy that has no name and no parent.
        final AbstractExpression retVal = (AbstractExpression) this
		.copy( (String) null, (Expression.Branch) null);

        /* Find generate references */
        final Map<Dynamic_Generate,List<Expression_Reference>> generateMap =
		new IdentityHashMap<Dynamic_Generate,List<Expression_Reference>>();
        retVal.buildGenerateMap(generateMap);

        /* Find most nested reference */
        Dynamic_Generate generate = null;
        // Keeps the current pick unless a later key's node isAncestor of the pick's node; in that
        // case the later key replaces the pick.
        for ( final Dynamic_Generate current : generateMap.keySet())
            if ( generate == null)
                generate = current;
            else if ( current.getDynamicNode()
                    .isAncestor(generate.getDynamicNode()))
                generate = current;

        /* Bind references */
        if ( generate == null)
            return this;
        // With no generate reference, the original is returned rather than the copy. A copied root
        // has no parent to receive the binding, so a copy that is itself a reference yields a
        // fresh copy of binding instead.
        if ( retVal instanceof Expression_Reference)
            return binding.copy( (String) null, (Expression.Branch) null);
        // Each reference tied to the chosen generate gets a copy of binding with the reference's
        // name, placed in the reference's parent.
        for ( final Expression_Reference reference :
                generateMap.get(generate))
            binding.copy( reference.getExpressionNode().getName(),
                    reference.getExpressionNode().getParent());

        /* Return */
        return retVal;
    }
}
