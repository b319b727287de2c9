/*
 * Refers to a node by name only and looks that name up on demand, instead of holding the node. The
 * name comes either from a string or from a given node's name. resolveTarget searches the root of
 * the dynamic tree that this expression's root belongs to. The reference is never constant and has
 * no integer value or width. Two references match only when their non-null names are equal.
 */
package syritec.hw;

public class Expression_NamedReference extends AbstractExpression {
	final private String	target;

	public Expression_NamedReference(String _target) {
		super((String) null, (Expression.Branch) null, (Integer) null, true);
		// Generate an anonymous name
		getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		target = _target;
	}

	public Expression_NamedReference(String _name, Expression.Branch _parent, String _target) {
		super(_name, (Expression.Branch) null, (Integer) null, true);
		if (_name == null)
		{
			// Generate an anonymous name
			int code = hashCode();

			if (_parent != null)
			{
				code ^= _parent.size();
			}

			// Same naming scheme as the other expressions: hashCode, XOR with the parent's size,
			// then a random hex suffix.
			getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) getExpressionNode().setParent(_parent);
		target = _target;
	}

	public Expression_NamedReference(String _name, Dynamic.Branch _parent, Dynamic.Node _target) {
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
			getExpressionNode().setName(getDynamicNode().getName());
		}
		if (_parent != null) getDynamicNode().setParent(_parent);
		// Only the node's name is kept; a null node leaves the target null.
		target = (_target == null) ? null : _target.getName();
	}


	public Expression_NamedReference(String _name, Dynamic.Branch _parent, String _target) {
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
			getExpressionNode().setName(getDynamicNode().getName());
		}
		if (_parent != null) getDynamicNode().setParent(_parent);
		target = _target;
	}

	@Override
	public Expression copy(String _name, Expression.Branch _parent) {
		Expression_NamedReference retVal = new Expression_NamedReference(_name, _parent, target);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(String _name, Dynamic.Branch _parent) {
		Expression_NamedReference retVal = new Expression_NamedReference(_name, _parent, target);
		childCopy(retVal);
		return retVal;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public boolean isConstant()
	{
		return false;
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
	public Dynamic.Node resolveTarget()
	{
		try {
			// Climbs from this expression's root to its owning expression, then to the root of
			// that expression's dynamic tree, and looks the name up there.
			Dynamic.Branch root = (Dynamic.Branch) getExpressionNode().getRoot().getExpression().getDynamicNode().getRoot();
			return root.get(target);
		} catch (NullPointerException npe) {
			return null;
		}
	}

	@Override
	public boolean isSame(Expression expression)
	{
		// A null target never matches, not even another null target.
		if ((expression instanceof Expression_NamedReference) && getTarget() != null && getTarget().equals(((Expression_NamedReference) expression).getTarget())) return true;
		return false;
	}

	@Override
	public Expression bindGenerateReference(Expression binding) {
		return this;
	}
}
