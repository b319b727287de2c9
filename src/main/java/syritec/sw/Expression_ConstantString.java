/*
 * Holds a fixed string as a leaf of an expression tree that always reports itself constant and
 * never yields an integer. Each constructor either takes the given name or generates one, then
 * attaches the leaf to an optional Expression or Dynamic parent. copy rebuilds an equal leaf under
 * a new parent, and isSame compares only the stored text.
 */
package syritec.sw;

public class Expression_ConstantString extends AbstractExpression {
    private final String value;

    public Expression_ConstantString(final String _value) {
        super((String)null, (Expression.Branch)null, (Integer)null, true);
        // With no name and no parent, the generated name is UNNAMED_, the hash code, an underscore
        // and a random hex value below Integer.MAX_VALUE; a random 0.5 gives 1073741823, written
        // 3fffffff.
        this.getExpressionNode().setName("UNNAMED_" + this.hashCode() + "_" +
                                         Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        this.value = _value;
    }

    public Expression_ConstantString(final String _name, final Expression.Branch _parent, final String _value) {
        super(_name, (Expression.Branch)null, (Integer)null, true);
        if (_name == null) {
            // The parent's current child count is XORed into the hash code, so a parent with 3
            // children and hash 16 yields code 19; a null parent contributes 0.
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getExpressionNode().setName("UNNAMED_" + code + "_" +
                                             Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }
        // Naming happens before setParent, so the node is already named when it is attached.
        if (_parent!=null) this.getExpressionNode().setParent(_parent);
        this.value = _value;
    }

    public Expression_ConstantString(final String _name, final Dynamic.Branch _parent, final String _value) {
        super(_name, (Dynamic.Branch)null, (Integer)null, true);
        if (_name == null) {
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getDynamicNode().setName("UNNAMED_" + code + "_" +
                                          Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            // The generated name is set on the dynamic node and then mirrored onto the expression
            // node, so both views carry the same name.
            this.getExpressionNode().setName(this.getDynamicNode().getName());
        }
        if (_parent!=null) this.getDynamicNode().setParent(_parent);
        this.value = _value;
    }

    @Override public Expression copy(final String _name, final Expression.Branch _parent) {
        final Expression_ConstantString retVal = new Expression_ConstantString(_name, _parent, this.value);
        this.childCopy(retVal);
        return retVal;
    }
    @Override public Expression copy(final String _name, final Dynamic.Branch _parent) {
        final Expression_ConstantString retVal = new Expression_ConstantString(_name, _parent, this.value);
        this.childCopy(retVal);
        return retVal;
    }

    public String getString() {return this.value;}

    @Override public boolean isConstant() {return true;}
    @Override public Integer getInteger() {return null;}

    @Override public boolean isSame(final Expression expression) {
        // Names and parents are ignored: two string constants match when their texts are equal.
        final boolean retVal = (expression instanceof Expression_ConstantString) &&
                               (((Expression_ConstantString)expression).getString().equals(this.getString()));
        return retVal;
    }
}
