/*
 * Points directly at a node of the dynamic tree and answers constness, integer value and width
 * from what that node holds. Parameters are read through their value, and wires through the second
 * element of their width pair. Arrays are handled by descending to a first usable element.
 * References match only when they hold the very same node. buildGenerateMap collects the
 * references whose target holds a Dynamic_Generate.
 */
package syritec.hw;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Expression_Reference extends AbstractExpression {
	final private Dynamic.Node target;

	public Expression_Reference(Dynamic.Node _target) {
		super((String) null, (Expression.Branch) null, (Integer) null, true);
		// Generate an anonymous name
		getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
		target = _target;
	}

	public Expression_Reference(String _name, Expression.Branch _parent, Dynamic.Node _target) {
		super(_name, (Expression.Branch) null, (Integer) null, true);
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
		if (_parent != null) getExpressionNode().setParent(_parent);
		target = _target;
	}

	public Expression_Reference(String _name, Dynamic.Branch _parent, Dynamic.Node _target) {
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
		Expression_Reference retVal = new Expression_Reference(_name, _parent, target);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(String _name, Dynamic.Branch _parent) {
		Expression_Reference retVal = new Expression_Reference(_name, _parent, target);
		childCopy(retVal);
		return retVal;
	}

	public DynamicIdentifier getTarget() {
		// The identifier is anchored at the root of the dynamic tree reached through this
		// expression's root, and is resolved before being returned.
		DynamicIdentifier dynamicID = new DynamicIdentifier(getExpressionNode().getRoot().getExpression().getDynamicNode().getRoot(), target);
		dynamicID.resolve(1);
		return dynamicID;
	}

	@Override
	public boolean isConstant()
	{
		// Constant when the target holds a constant integer or string, a parameter, or an
		// operation whose children are all constant; && binds tighter than ||, so the isConstant
		// test applies only to the operation case.
		if ((target.getDynamic() instanceof Expression_ConstantInt) ||
				(target.getDynamic() instanceof Expression_ConstantString) ||
				(target.getDynamic() instanceof Expression_Operation) && ((Expression_Operation) target.getDynamic()).isConstant() ||
				(target.getDynamic() instanceof Dynamic_Parameter)) { return true; }
		return false;
	}


	@Override
	public Integer getInteger()
	{
		// Expressions answer directly, a parameter answers through its value, and any other target
		// gives null.
		if (target.getDynamic() instanceof Expression) {
			return ((Expression) target.getDynamic()).getInteger();
		} else if (target.getDynamic() instanceof Dynamic_Parameter) {
			return ((Dynamic_Parameter) target.getDynamic()).getValue().getInteger();
		}
		return null;
	}


	@Override
	public Integer getWidth()
	{
		if (target.getDynamic() instanceof Expression) {
			return ((Expression) target.getDynamic()).getWidth();
		} else if (target.getDynamic() instanceof Dynamic_Parameter) {
			return ((Dynamic_Parameter) target.getDynamic()).getValue().getWidth();
		} else if (target.getDynamic() instanceof Dynamic_Wire) {
			// Wires return a pair, the second is the bit width
			return ((Dynamic_Wire) target.getDynamic()).getWidth().b;
		} else if (target.getDynamic() instanceof Dynamic_Array) {
			Dynamic element = target.getDynamic();

			// Descend through nested arrays to the first element whose key doesn't start with '!'
			while (element instanceof Dynamic_Array) {
				// Remembers the array so that a pass finding no usable entry can be detected.
				Dynamic array = element;
				for(Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) element.getDynamicNode()) {
				    // Keys starting with '!' are skipped, e.g. entries "!x" and "0" lead to the
				    // "0" element.
				    if(entry.getKey().charAt(0)=='!') continue;
				    element = entry.getValue().getDynamic();
				    break;
				}
				// An array with no element has no known width
				if (element == array) return null;
			}

			// After the descent only parameters and wires yield a width; any other element falls
			// through to null.
			if (element instanceof Dynamic_Parameter) {
				return ((Dynamic_Parameter) element).getValue().getWidth();
			} else if (element instanceof Dynamic_Wire) {
				// Wires return a pair, the second is the bit width
				return ((Dynamic_Wire) element).getWidth().b;
			}
		}
		return null;
	}

	@Override
	public boolean isSame(Expression expression)
	{
		// Compares nodes by identity, not by content.
		if ((expression instanceof Expression_Reference) && ((Expression_Reference) expression).target == target) return true;
		return false;
	}

	@Override
	public Dynamic.Node resolveTarget()
	{
		return target;
	}

	@Override
	protected void buildGenerateMap(Map<Dynamic_Generate, List<Expression_Reference>> generateMap) {
		// Only references to a Dynamic_Generate are recorded; others leave the map untouched.
		if (target.getDynamic() instanceof Dynamic_Generate) {
			List<Expression_Reference> list = generateMap.get(target.getDynamic());
			// The first reference to a given generate creates its list; later ones append, and a
			// repeated call appends this reference again.
			if (list == null)
			{
				list = new Vector<Expression_Reference>();
				generateMap.put((Dynamic_Generate) target.getDynamic(), list);
			}
			list.add(this);
		}
	}
}
