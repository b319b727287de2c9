/*
 * A constant integer expression that carries an optional bit width and the text it was written as.
 * It refers to no dynamic node, so resolveTarget gives null and binding a generate reference
 * returns it unchanged. A constructor given no name makes a random unnamed one before the node
 * joins its parent.
 */
package syritec.hw;

public class Expression_ConstantInt extends AbstractExpression {
	final private int	value;
	// Bit width, or null when it is not given
	final private Integer	width;
	// The constant as written, or null
	final private String	text;

	public Expression_ConstantInt( int _value, Integer _width, String _text) {
		// The superclass gets no name or parent, so the generated name is set afterwards on the
		// expression node, and this constructor never attaches a parent.
		super((String) null, (Expression.Branch) null, (Integer) null, true);
		// Generate an anonymous name
		getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		value = _value;
		width = _width;
		text = _text;
	}

	public Expression_ConstantInt( String _name, Expression.Branch _parent, int _value, Integer _width, String _text) {
		super(_name, (Expression.Branch) null, (Integer) null, true);
		// Without a name, the code is the hash code XORed with the parent's size, followed by a
		// random hex suffix. For example, hash 100 and a parent with 3 children give 103, so the
		// name starts UNNAMED_103_ and the hex follows.
		if (_name == null)
		{
			// Generate an anonymous name
			int code = hashCode();

			if (_parent != null)
			{
				code ^= _parent.size();
			}

			getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		}
		// The parent is attached only after naming, so the node is already named when it joins the
		// parent.
		if (_parent != null) getExpressionNode().setParent(_parent);
		value = _value;
		width = _width;
		text = _text;
	}

	public Expression_ConstantInt( String _name, Dynamic.Branch _parent, int _value, Integer _width, String _text) {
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
			// The expression node takes the dynamic node's generated name, so both trees use one
			// name.
			getExpressionNode().setName(getDynamicNode().getName());
		}
		if (_parent != null) getDynamicNode().setParent(_parent);
		value = _value;
		width = _width;
		text = _text;
	}

	@Override
	public Expression copy(String _name, Expression.Branch _parent) {
		Expression_ConstantInt retVal = new Expression_ConstantInt(_name, _parent, value, width, text);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(String _name, Dynamic.Branch _parent) {
		Expression_ConstantInt retVal = new Expression_ConstantInt(_name, _parent, value, width, text);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public Integer getInteger()
	{
		return value;
	}

	@Override
	public Integer getWidth()
	{
		return width;
	}

	@Override
	public boolean isSame(Expression expression)
	{
		// Only the values are compared, so constants of equal value but different width or text
		// count as the same.
		if ((expression instanceof Expression_ConstantInt) && ((Expression_ConstantInt) expression).value == value) return true;
		return false;
	}

	@Override
	public Dynamic.Node resolveTarget()
	{
		return null;
	}

	@Override
	public Expression bindGenerateReference(Expression binding) {
		return this;
	}
}
