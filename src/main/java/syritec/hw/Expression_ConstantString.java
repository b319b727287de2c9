/*
 * Holds a fixed string as a leaf expression with no integer value, no width and no target node.
 * Each constructor settles the node's name before attaching it to a parent. Copies keep the value
 * and, when given a null name, make a new anonymous name.
 */
package syritec.hw;

public class Expression_ConstantString extends AbstractExpression {
	final private String	value;

	public Expression_ConstantString( String _value) {
		super((String) null, (Expression.Branch) null, (Integer) null, true);
		// Generate an anonymous name
		getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		value = _value;
	}

	public Expression_ConstantString( String _name, Expression.Branch _parent, String _value) {
		super(_name, (Expression.Branch) null, (Integer) null, true);
		if (_name == null)
		{
			// Generate an anonymous name
			int code = hashCode();

			// The parent's current child count is folded into the code by XOR, e.g. hashCode 16
			// with 3 children gives 19.
			if (_parent != null)
			{
				code ^= _parent.size();
			}

			// Math.random() is in [0,1), so the hex suffix runs from "0" to "7ffffffe", e.g. 0.5
			// gives 1073741823, written "3fffffff".
			getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		}
		// The super call gets no parent, so the node is attached here, after its name is set.
		if (_parent != null) getExpressionNode().setParent(_parent);
		value = _value;
	}

	public Expression_ConstantString( String _name, Dynamic.Branch _parent, String _value) {
		super(_name, (Dynamic.Branch) null, (Integer) null, true);
		if (_name == null)
		{
			// Generate an anonymous name
			int code = hashCode();

			if (_parent != null)
			{
				code ^= _parent.size();
			}

			getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
			// The expression node takes the same generated name as the dynamic node.
			getExpressionNode().setName(getDynamicNode().getName());
		}
		if (_parent != null) getDynamicNode().setParent(_parent);
		value = _value;
	}

	@Override
	public Expression copy(String _name, Expression.Branch _parent) {
		// A null _name makes the new instance generate its own anonymous name.
		Expression_ConstantString retVal = new Expression_ConstantString(_name, _parent, value);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(String _name, Dynamic.Branch _parent) {
		Expression_ConstantString retVal = new Expression_ConstantString(_name, _parent, value);
		childCopy(retVal);
		return retVal;
	}

	public String getString() {
		return value;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public Integer getInteger()
	{
		return null;
	}


	@Override
	public Integer getWidth()
	{
		return null;
	}

	@Override
	public boolean isSame(Expression expression)
	{
		// Matches only another constant string with equal content.
		if ((expression instanceof Expression_ConstantString) && ((Expression_ConstantString) expression).getString().equals(getString())) return true;
		return false;
	}

	@Override
	public Dynamic.Node resolveTarget()
	{
		return null;
	}

	@Override
	public Expression bindGenerateReference(Expression binding) {
		// A constant has nothing to bind and returns itself.
		return this;
	}
}
