/*
 * Represents a reference to a target known only by name, storing the target as a string that is
 * never resolved here. The constructors follow the other leaf expressions: they take or generate a
 * node name, attach to an optional Expression or Dynamic parent, and record the target. One
 * variant accepts a Dynamic.Node and keeps just its name. copy passes the stored name along, and
 * isSame matches two references by target text.
 */
package syritec.sw;

public class Expression_NamedReference extends AbstractExpression {
    private final String target;

    public Expression_NamedReference(final String _target) {
        super((String)null, (Expression.Branch)null, (Integer)null, true);
        // In the parentless form there is no child count to mix in, so the name is UNNAMED_ plus
        // the hash code and a random hex suffix.
        this.getExpressionNode().setName("UNNAMED_" + this.hashCode() + "_" +
                                         Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        this.target = _target;
    }

    public Expression_NamedReference(final String _name, final Expression.Branch _parent, final String _target) {
        super(_name, (Expression.Branch)null, (Integer)null, true);
        if (_name == null) {
            // A null parent contributes 0 to the XOR, so the code is then just the hash code.
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getExpressionNode().setName("UNNAMED_" + code + "_" +
                                             Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }
        if (_parent!=null) this.getExpressionNode().setParent(_parent);
        this.target = _target;
    }

    public Expression_NamedReference(final String _name, final Dynamic.Branch _parent, final Dynamic.Node _target) {
        super(_name, (Dynamic.Branch)null, (Integer)null, true);
        if (_name == null) {
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getDynamicNode().setName("UNNAMED_" + code + "_" +
                                          Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            this.getExpressionNode().setName(this.getDynamicNode().getName());
        }
        if (_parent!=null) this.getDynamicNode().setParent(_parent);
        // Only the node's name string is captured, so renaming that node later does not change
        // this reference; a null node leaves the target null.
        this.target = (_target == null) ? null : _target.getName();
    }

    public Expression_NamedReference(final String _name, final Dynamic.Branch _parent, final String _target) {
        super(_name, (Dynamic.Branch)null, (Integer)null, true);
        if (_name == null) {
            final int code = ((_parent!=null) ? _parent.size() : 0) ^ this.hashCode();
            this.getDynamicNode().setName("UNNAMED_" + code + "_" +
                                          Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            // Copies the generated dynamic name to the expression node so both nodes share it.
            this.getExpressionNode().setName(this.getDynamicNode().getName());
        }
        if (_parent!=null) this.getDynamicNode().setParent(_parent);
        this.target = _target;
    }

    @Override public Expression copy(final String _name, final Expression.Branch _parent) {
        // The parent's type picks the matching constructor, and the stored name is passed rather
        // than a node, so the copy refers to its target by the same text.
        final Expression_NamedReference retVal = new Expression_NamedReference(_name, _parent, this.target);
        this.childCopy(retVal);
        return retVal;
    }
    @Override public Expression copy(final String _name, final Dynamic.Branch _parent) {
        final Expression_NamedReference retVal = new Expression_NamedReference(_name, _parent, this.target);
        this.childCopy(retVal);
        return retVal;
    }

    public String getTarget() {return this.target;}

    @Override public boolean isConstant() {return false;}
    @Override public Integer getInteger() {return null;}

    @Override public boolean isSame(final Expression expression) {
        // A null target matches nothing, not even another reference with a null target, because
        // this target must be non-null before the texts are compared.
        final boolean retVal = (expression instanceof Expression_NamedReference) &&
                               (this.getTarget() != null) && this.getTarget().equals(((Expression_NamedReference)expression).getTarget());
        return retVal;
    }
}
