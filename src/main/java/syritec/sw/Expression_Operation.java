/*
 * Builds an n-ary operator node whose children are its operands and normalises the operands as
 * they are added. The nested enum gives each operator its printed pieces. For the associative
 * operators it also gives an identity value, which is dropped, and an override value, which
 * absorbs the whole operation. load runs from every constructor: it flattens nested nodes of the
 * same associative operator, skips identity operands and collapses to a single operand when an
 * override appears. isConstant and isSame then walk the resulting children.
 */
package syritec.sw;

import java.util.Iterator;
import java.util.Map;

import syritec.util.Pair;

public class Expression_Operation extends AbstractExpression {
    public static enum  Operation {
        ShiftRight  (new String[] {"(", " >> ", ")"}),
        ShiftLeft   (new String[] {"(", " << ", ")"}),
        /**
         * x & -1 is x, so -1 is the identity, and x & 0 is 0, so 0 is the override; BitOr swaps
         * the two, while BitXor and Plus have identity 0 and no override.
         */
        BitAnd      (new String[] {"(", " & ", ")"}, -1, 0),
        BitOr       (new String[] {"(", " | ", ")"}, 0, -1),
        BitXor      (new String[] {"(", " ^ ", ")"}, 0, null),
        Plus        (new String[] {"(", " + ", ")"}, 0, null),
        Minus       (new String[] {"(", " - ", ")"}),
        /**
         * Multiply drops operands equal to 1 and collapses to the operand 0 when one is present.
         */
        Multiply    (new String[] {"(", " * ", ")"}, 1, 0),
        Eq          (new String[] {"(", " == ", ")"}),
        Neq         (new String[] {"(", " != ", ")"}),
        Gt          (new String[] {"(", " > ", ")"}),
        Lt          (new String[] {"(", " < ", ")"}),
        Geq         (new String[] {"(", " >= ", ")"}),
        Leq         (new String[] {"(", " <= ", ")"});

        public final boolean isAssociative;
        public final String[] opStrings;
        public final Integer identity;
        public final Integer override;
        /**
         * Operators built with only their printed pieces are non-associative and get a null
         * identity and a null override.
         */
        private Operation (final String[] _opStrings) {
            this.isAssociative = false;
            this.opStrings = _opStrings;
            this.identity = null;
            this.override = null;
        }
        private Operation (final String[] _opStrings,
                           final Integer _identity, final Integer _override) {
            this.isAssociative = true;
            this.opStrings = _opStrings;
            this.identity = _identity;
            this.override = _override;
            // The three-piece check is asserted only for associative operators.
            assert this.opStrings.length==3;
        }
    }

    private final Operation operation;

    public Expression_Operation(final Operation _operation, final Expression ... expressions) {
        super((String)null, (Expression.Branch)null, 0, true);
        this.getExpressionNode().setName("UNNAMED_" + this.hashCode() + "_" +
                                         Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        this.operation = _operation;
        this.load(expressions);
    }

    public Expression_Operation(final String _name, final Expression.Branch _parent, final Operation _operation, final Expression ... expressions) {
        super(_name, (Expression.Branch)null, 0, true);
        if (_name == null) {
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getExpressionNode().setName("UNNAMED_" + code + "_" +
                                             Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }
        if (_parent!=null) this.getExpressionNode().setParent(_parent);
        this.operation = _operation;
        this.load(expressions);
    }

    public Expression_Operation(final String _name, final Dynamic.Branch _parent, final Operation _operation, final Expression ... expressions) {
        super(_name, (Dynamic.Branch)null, 0, true);
        if (_name == null) {
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getDynamicNode().setName("UNNAMED_" + code + "_" +
                                          Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            this.getExpressionNode().setName(this.getDynamicNode().getName());
        }
        if (_parent!=null) this.getDynamicNode().setParent(_parent);
        this.operation = _operation;
        this.load(expressions);
    }

    /**
     * The operands passed in are not attached themselves; each kept operand is added through copy
     * with a null name under this node, which for the classes here builds a new auto-named
     * instance.
     */
    private void load(final Expression ... expressions) {
        for (final Expression expression : expressions) {
            // An operand of the same associative operator is unpacked one level, so its children
            // are added instead of the operand itself; Plus(x, Plus(y, z)) ends with the children
            // x, y and z.
            if (this.operation.isAssociative && (expression instanceof Expression_Operation) && this.operation.equals(((Expression_Operation)expression).operation)) {
                for (final Map.Entry<String,Expression.Node> entry : (Expression.Branch)((Expression_Operation)expression).getExpressionNode()) {
                    // Matching the override clears every child added so far, keeps only this one
                    // and returns, so any remaining operands are ignored; Multiply(a, 0, b) ends
                    // with just the 0. Because getInteger returns null for string constants,
                    // references and operations, only other expression types trigger this or the
                    // identity skip.
                    if (this.operation.override!=null && this.operation.override.equals(entry.getValue().getExpression().getInteger())) {
                        ((Expression.Branch)this.getExpressionNode()).clear();
                        entry.getValue().getExpression().copy((String)null, (Expression.Branch)this.getExpressionNode());
                        return;
                    } else if (this.operation.identity!=null && this.operation.identity.equals(entry.getValue().getExpression().getInteger())) {
                        // Identity operands contribute nothing, so Plus(a, 0) keeps only a.
                        continue;
                    }
                    entry.getValue().getExpression().copy((String)null, (Expression.Branch)this.getExpressionNode());
                }
            } else {
                if (this.operation.override!=null && this.operation.override.equals(expression.getInteger())) {
                    ((Expression.Branch)this.getExpressionNode()).clear();
                    expression.copy((String)null, (Expression.Branch)this.getExpressionNode());
                    return;
                } else if (this.operation.identity!=null && this.operation.identity.equals(expression.getInteger())) {
                    continue;
                }
                expression.copy((String)null, (Expression.Branch)this.getExpressionNode());
            }
        }
        // Non-associative operators take no operands or exactly two, the number of gaps between
        // their three printed pieces; an override return skips this check.
        assert this.operation.isAssociative || expressions.length==0 || expressions.length==Math.max(this.operation.opStrings.length-1, 1);
    }

    @Override public Expression copy(final String _name, final Expression.Branch _parent) {
        // The copy starts with no operands, so load adds nothing and satisfies the empty case of
        // its assert; childCopy is applied afterwards.
        final Expression_Operation retVal = new Expression_Operation(_name, _parent, this.operation);
        this.childCopy(retVal);
        return retVal;
    }
    @Override public Expression copy(final String _name, final Dynamic.Branch _parent) {
        final Expression_Operation retVal = new Expression_Operation(_name, _parent, this.operation);
        this.childCopy(retVal);
        return retVal;
    }

    public Operation getOperation() {return this.operation;}

    @Override public boolean isConstant() {
        // An operation with no children counts as constant; one non-constant child makes the whole
        // operation non-constant.
        for (final Map.Entry<String,Expression.Node> entry : (Expression.Branch)this.getExpressionNode()) {
            if (!entry.getValue().getExpression().isConstant()) return false;
        }
        return true;
    }
    @Override public Integer getInteger() {return null;}

    @Override public boolean isSame(final Expression expression) {
        boolean retVal = false;
        if ((expression instanceof Expression_Operation) && (((Expression_Operation)expression).getOperation().equals(this.getOperation()))) {
            retVal = true;
            // Children are compared pairwise in iteration order, so Plus(a, b) and Plus(b, a)
            // differ when a and b do; a missing entry on either side of a pair counts as a
            // mismatch.
            final Pair.Iterator<Map.Entry<String,Expression.Node>,Map.Entry<String,Expression.Node>> i = new Pair.Iterator<>((Expression.Branch)this.getExpressionNode(), (Expression.Branch)((Expression_Operation)expression).getExpressionNode());
            while (i.hasNext()) {
                final Pair<Map.Entry<String,Expression.Node>,Map.Entry<String,Expression.Node>> pair = i.next();
                if (pair.a==null || pair.b==null || !(pair.a.getValue().getExpression().isSame(pair.b.getValue().getExpression()))) {
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }
}
