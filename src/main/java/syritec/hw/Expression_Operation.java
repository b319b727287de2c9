/*
 * Builds an operator node whose operands become child expressions, simplifying them as they are
 * loaded. The constructors name the node, attach it, then hand the operands to load. load may
 * rewrite the operation, so the stored operator can differ from the requested one, e.g. a BitRange
 * with equal bounds is stored as a BitSelect. Copies are built with no operands and then passed to
 * childCopy. Width and equality come from the operator kind and the children in order.
 */
package syritec.hw;

import java.util.Iterator;
import java.util.Map;

import syritec.util.Pair;

public class Expression_Operation extends AbstractExpression {
	final private Operation	operation;

	public enum Operation {
		BitNot		(new String[] {"~", ""			}, false, true	),
		BitRange	(new String[] {""   , "[", ":", "]"}, false		),
		BitSelect	(new String[] {""   , "[" ,     "]"}, false		),
		ArraySelect	(new String[] {""   , "[" ,     "]"}, false		),
		ShiftRight	(new String[] {"(", " >> ", ")"	}, false		),
		ShiftLeft	(new String[] {"(", " << ", ")"	}, false		),
		BitAnd		(new String[] {"(", " & ", ")"	}, -1, 0		),
		BitOr		(new String[] {"(", " | ", ")"	}, 0, -1		),
		BitXor		(new String[] {"(", " ^ ", ")"	}, 0, null		),
		Plus		(new String[] {"(", " + ", ")"	}, 0, null		),
		Minus		(new String[] {"(", " - ", ")"	}, false		),
		Multiply	(new String[] {"(", " * ", ")"	}, 1, 0			),
		Concatenate	(new String[] {"{", ", ", "}"	}, null, null	),
		BitAndAll	(new String[] {"&{", ", ", "}"	}, true			),
		BitOrAll	(new String[] {"|{", ", ", "}"	}, true			),
		BitXorAll	(new String[] {"^{", ", ", "}"	}, true			),
		Eq			(new String[] {"(", " == ", ")"	}, false		),
		Neq			(new String[] {"(", " != ", ")"	}, false		),
		Gt			(new String[] {"(", " > ", ")"	}, false		),
		Lt			(new String[] {"(", " < ", ")"	}, false		),
		Geq			(new String[] {"(", " >= ", ")"	}, false		),
		Leq			(new String[] {"(", " <= ", ")"	}, false		),
		Replicate	(new String[] {"{", "{", "}}"	}, false		),
		List		(new String[] {"\"", ", ", "\"" }, false		),
		Ternary	(new String[] {"", "?", ":", "" }, false		),
		NOP			(new String[] {"", ""   , ""	}, true			)
		;

		final public boolean isAssociative;
		final public boolean isUnary;
		/**
		 * For a non-associative operator, load expects one operand fewer than strings, with a
		 * minimum of one, e.g. BitRange's four strings mean three operands.
		 */
		final public String[] opStrings;
		/**
		 * A constant operand equal to identity is dropped by load, e.g. 0 for Plus, 1 for
		 * Multiply.
		 */
		final public Integer identity;
		/**
		 * A constant operand equal to override replaces all operands, e.g. 0 for BitAnd and
		 * Multiply, -1 for BitOr.
		 */
		final public Integer override;
		Operation(String[] _opStrings, boolean _isAssociative) {
			isAssociative = _isAssociative;
			opStrings = _opStrings;
			identity = (Integer) null;
			override = (Integer) null;
			isUnary = false;
		}
		Operation(String[] _opStrings, boolean _isAssociative, boolean _isUnary) {
			isAssociative = _isAssociative;
			opStrings = _opStrings;
			identity = (Integer) null;
			override = (Integer) null;
			isUnary = _isUnary;
		}
		/**
		 * Operators built this way are always associative and must have exactly three strings;
		 * Concatenate passes both as null, so it is flattened but never simplified by constants.
		 */
		Operation(String[] _opStrings, Integer _identity,  Integer _override) {
			isAssociative = true;
			opStrings = _opStrings;
			identity = _identity;
			override = _override;
			isUnary = false;
			assert opStrings.length == 3;
		}
	};

	public Expression_Operation(Operation _operation, Expression... expressions) {
		// Anonymous names here carry no random suffix, only hashCode and the parent-size mix.
		super((String) null, (Expression.Branch) null, (Integer) 0, true);
		// Generate an anonymous name
		getExpressionNode().setName("UNNAMED_" + hashCode());
		operation = load(_operation, expressions);
	}

	public Expression_Operation(String _name, Expression.Branch _parent, Operation _operation, Expression... expressions) {
		super(_name, (Expression.Branch) null, (Integer) 0, true);
		if (_name == null)
		{
			// Generate an anonymous name
			int code = hashCode();

			if (_parent != null)
			{
				code ^= _parent.size();
			}

			getExpressionNode().setName("UNNAMED_" + code);
		}
		if (_parent != null) getExpressionNode().setParent(_parent);
		operation = load(_operation, expressions);
	}

	public Expression_Operation(String _name, Dynamic.Branch _parent, Operation _operation, Expression... expressions) {
		super(_name, (Dynamic.Branch) null, (Integer) 0, true);
		if (_name == null)
		{
			// Generate an anonymous name
			int code = hashCode();

			if (_parent != null)
			{
				code ^= _parent.size();
			}

			getDynamicNode().setName("UNNAMED_" + code);
			getExpressionNode().setName("UNNAMED_" + code);
		}
		if (_parent != null) getDynamicNode().setParent(_parent);
		operation = load(_operation, expressions);
	}

	private Operation load(Operation operation, Expression... expressions) {
		// Simplifies the operands before loading them: nested BitRanges and BitSelects are merged,
		// operands of the same associative operation are pulled in, identity constants are dropped
		// and an override constant replaces the whole operation.

		//Strip out any NOPs
		for(int i = 0; i < expressions.length; i++) {
			// Nested NOPs are unwrapped one level at a time to their first child; this writes into
			// the caller's array.
			while ((expressions[i] instanceof Expression_Operation) && ((Expression_Operation) expressions[i]).operation.equals(Operation.NOP)) {
				expressions[i]=((Expression.Branch) expressions[i].getExpressionNode()).firstElement().getValue().getExpression();
			}
		}

		if (operation.equals(Operation.BitRange) && expressions.length > 0) {
			// The operands are the vector and its two bounds.
			assert expressions.length == 3;
			// For a range of a range, the inner vector is copied in and both outer bounds are
			// shifted by the inner range's third operand, e.g. x[7:4] then [2:1] becomes x[(2 +
			// 4):(1 + 4)].
			if ((expressions[0] instanceof Expression_Operation)
					&& ((Expression_Operation) expressions[0]).operation.equals(Operation.BitRange)) {

				// Bit range of BitRanges, adjust width/offsets and return BitRange
				((Expression.Branch) expressions[0].getExpressionNode()).get(0).getValue()
						.getExpression().copy(null, (Expression.Branch) getExpressionNode());

				// These Plus nodes attach themselves as children through their parent argument,
				// after the copied vector, keeping the vector, first bound, second bound order.
				new Expression_Operation(null, (Expression.Branch) getExpressionNode(), Operation.Plus,
						expressions[1],
						((Expression.Branch) expressions[0].getExpressionNode()).get(2).getValue()
								.getExpression());

				new Expression_Operation(null, (Expression.Branch) getExpressionNode(), Operation.Plus,
						expressions[2],
						((Expression.Branch) expressions[0].getExpressionNode()).get(2).getValue()
								.getExpression());

				// Returning here skips the general loop, so the original operands are not added
				// again.
				return operation;
			} else {
				// load adds children to this node, so the recursive call does the work and its
				// returned BitSelect becomes the stored operator.
				if (expressions[1].isSame(expressions[2])) {
					// If the top and bottom of a BitRange operation a exactly the same, return a select
					return this.load(Operation.BitSelect, expressions[0], expressions[1]);
				}
			}
		} else if (operation.equals(Operation.BitSelect) && expressions.length > 0) {
			// A null width means unknown and skips the shortcut below.
			Integer subWidth = expressions[0].getWidth();

			if (subWidth != null && subWidth.intValue() < 2) {
				// Only a constant index of exactly 0 qualifies; the vector is then kept under a
				// NOP, whose width is the vector's width.
				if (Integer.valueOf(0).equals(expressions[1].getInteger())) {
					// If index 0 is selected on a 0 or 1 bit vector, just return the vector itself
					return this.load(Operation.NOP, expressions[0]);
				}
			}
			// The inner offset is the select's index (child 1) or the range's second bound (child
			// 2), e.g. x[7:4] then [1] becomes x[(1 + 4)].
			if (expressions[0] instanceof Expression_Operation
					&& (((Expression_Operation) expressions[0]).operation.equals(Operation.BitRange) || ((Expression_Operation) expressions[0]).operation.equals(Operation.BitSelect))) {
				// Reduce BitRanges on BitSelects and multiple BitSelects
				return this.load(Operation.BitSelect,
					((Expression.Branch) expressions[0].getExpressionNode()).get(0).getValue()
						.getExpression(),
					new Expression_Operation(Operation.Plus,
							expressions[1],
							((Expression.Branch) expressions[0].getExpressionNode()).get(((Expression_Operation) expressions[0]).operation.equals(Operation.BitSelect) ? 1 : 2).getValue()
								.getExpression())
				);
			}
		}

		for(int i = 0; i < expressions.length; i++) {
			Expression expression = expressions[i];

			// An operand with the same associative operator is flattened and its children loaded
			// directly, e.g. (a + (b + c)) keeps a, b, c as three children.
			if (operation.isAssociative && expression instanceof Expression_Operation && operation.equals(((Expression_Operation) expression).operation)) {
				for (Map.Entry<String, Expression.Node> entry : ((Expression.Branch) ((Expression_Operation) expression).getExpressionNode())) {
					// Within a flattened operand, the last-operand test for identities uses the
					// outer operand's position.
					if (operation.override != null &&
							entry.getValue().getExpression() instanceof Expression_ConstantInt &&
							operation.override.equals(entry.getValue().getExpression().getInteger())) {
						((Expression.Branch) getExpressionNode()).clear(); // Ensure the operation is cleared
						entry.getValue().getExpression().copy(null, (Expression.Branch) getExpressionNode());
						return operation;
					} else if (operation.identity == null || !(entry.getValue().getExpression() instanceof Expression_ConstantInt) || !operation.identity.equals(entry.getValue().getExpression().getInteger()) ||
							(i == (expressions.length - 1) && ((Expression.Branch) getExpressionNode()).size() < 1)) {
						// If the operation doesn't have an identity, or the element isn't the identity, load the element
						entry.getValue().getExpression().copy(null, (Expression.Branch) getExpressionNode());
					}
				}
			} else {
				// A constant equal to the override value replaces the whole operation
				if (operation.override != null && expression instanceof Expression_ConstantInt && operation.override.equals(expression.getInteger())) {
					((Expression.Branch) getExpressionNode()).clear(); // Ensure the operation is cleared
					// e.g. a & 0 leaves only the 0 child, and the stored operator stays BitAnd.
					expression.copy(null, (Expression.Branch) getExpressionNode());
					return operation;
				}

				// An identity constant is skipped unless it is the last operand and nothing has
				// been kept, e.g. 0 + 0 keeps one 0.
				if (operation.identity == null || !(expression instanceof Expression_ConstantInt) ||
						!operation.identity.equals(expression.getInteger()) || (i == (expressions.length - 1) && ((Expression.Branch) getExpressionNode()).size() < 1)) {
					// If no identify is defined, or the element is not the selected identity, include it
					expression.copy(null, (Expression.Branch) getExpressionNode());
				}
			}
		}

		// With no operands, as in copy, the check passes whatever the operator.
		assert (operation.isAssociative || expressions.length == 0 || (expressions.length == Math.max(operation.opStrings.length - 1, 1)));

		return operation;
	}

	@Override
	public Expression copy(String _name, Expression.Branch _parent) {
		// No operands are passed, so load adds no children and keeps the operator as is before
		// childCopy runs.
		Expression_Operation retVal = new Expression_Operation(_name, _parent, operation);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(String _name, Dynamic.Branch _parent) {
		Expression_Operation retVal = new Expression_Operation(_name, _parent, operation);
		childCopy(retVal);
		return retVal;
	}

	public Operation getOperation() {
		return operation;
	}

	@Override
	public boolean isConstant()
	{
		// An operation with no children counts as constant.
		for (Map.Entry<String, Expression.Node> entry : (Expression.Branch) getExpressionNode()) {
			if (!entry.getValue().getExpression().isConstant()) return false;
		}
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
		// Selects, reductions and equality tests give one bit; NOP and ArraySelect report their
		// first child's width; every other operator reports null, meaning unknown.
		if (operation.equals(Operation.BitSelect)) {
			return 1;
		} else if (operation.equals(Operation.BitAndAll) ||
				operation.equals(Operation.BitOrAll) ||
				operation.equals(Operation.BitXorAll)) {
			return 1;
		} else if (operation.equals(Operation.Eq) ||
				operation.equals(Operation.Neq)) {
			return 1;
		} else if (operation.equals(Operation.NOP)) {
			return ((Expression.Branch) getExpressionNode()).firstElement().getValue().getExpression().getWidth();
		} else if (operation.equals(Operation.ArraySelect)) {
			return ((Expression.Branch) getExpressionNode()).firstElement().getValue().getExpression().getWidth();
		}
		return null;
	}

	@Override
	public Dynamic.Node resolveTarget()
	{
		return null;
	}

	@Override
	public boolean isSame(Expression expression)
	{
		if (expression instanceof Expression_Operation && ((Expression_Operation) expression).getOperation().equals(getOperation())) {
			// Children are walked pairwise in order; a null on either side or any non-matching
			// pair fails, so operand order matters.
			Pair.Iterator<Map.Entry<String, Expression.Node>,Map.Entry<String, Expression.Node>> i
				= new Pair.Iterator<Map.Entry<String, Expression.Node>,Map.Entry<String, Expression.Node>>((Expression.Branch) getExpressionNode(), (Expression.Branch) ((Expression_Operation) expression).getExpressionNode());
			while (i.hasNext())
			{
				Pair<Map.Entry<String, Expression.Node>,Map.Entry<String, Expression.Node>> pair = i.next();
				if (pair.a == null || pair.b == null || !pair.a.getValue().getExpression().isSame(pair.b.getValue().getExpression())) return false;
			}

			// Two nodes of the same operator with no children count as the same.
			return true;
		}
		return false;
	}
}
