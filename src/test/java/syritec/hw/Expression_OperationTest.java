/*
 * Checks that Expression_Operation rewrites its operands as it is built. Nested NOPs are dropped,
 * ranges and selects of ranges fold into one with summed offsets, same-kind operations flatten,
 * identity constants vanish and zero constants override. The helpers read back the operation and
 * its operand list through the expression branch. They compare operands with isSame instead of
 * identity, so rebuilt subtrees count as equal.
 */
package syritec.hw;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import syritec.hw.Expression_Operation.Operation;

public class Expression_OperationTest {
	/**
	 * A constant with no width and no source text.
	 */
	private static Expression c(int value) {
		return new Expression_ConstantInt(value, null, null);
	}

	private static Expression c(int value, int width) {
		return new Expression_ConstantInt(value, width, null);
	}

	private static Expression ref(String name) {
		return new Expression_NamedReference(name);
	}

	private static Expression op(Operation operation, Expression... expressions) {
		return new Expression_Operation(operation, expressions);
	}

	/**
	 * Operands are collected in the branch's iteration order, which the assertions take to be the
	 * operand order.
	 */
	private static List<Expression> operands(Expression expression) {
		List<Expression> retVal = new ArrayList<Expression>();
		for (Map.Entry<String, Expression.Node> entry : (Expression.Branch) expression.getExpressionNode())
			retVal.add(entry.getValue().getExpression());
		return retVal;
	}

	/**
	 * Each operand is compared by isSame; a failure message gives its index and the actual
	 * operand.
	 */
	private static void assertOperation(Operation operation, Expression expression, Expression... expected) {
		assertEquals(operation, ((Expression_Operation) expression).getOperation());
		List<Expression> actual = operands(expression);
		assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++)
			assertTrue(i + ": " + actual.get(i), expected[i].isSame(actual.get(i)));
	}

	@Test
	public void operationsAreSimplifiedAsTheyLoad() {
		Expression a = ref("a"), x = ref("x");
		// x[7:2][3:1] folds to x[3+2:1+2]. The inner low bound 2 is added to both outer bounds,
		// and the new bounds are Plus operations.
		Expression range = op(Operation.BitRange, op(Operation.BitRange, x, c(7), c(2)), c(3), c(1));
		assertOperation(Operation.BitRange, range, x, op(Operation.Plus, c(3), c(2)), op(Operation.Plus, c(1), c(2)));
		// A range over a reference of unknown width has no width, and the reference keeps it
		// non-constant.
		assertNull(range.getWidth());
		assertFalse(range.isConstant());
		assertTrue(op(Operation.Plus, c(1), c(2)).isConstant());
		// Mistake: a comparison is given one operand
		try {
			op(Operation.Eq, a);
		} catch (AssertionError e) {
			return;
		}
		fail();
	}

	@Test
	public void nopsAndBitRangesAndBitSelectsAreReduced() {
		Expression x = ref("x");
		assertOperation(Operation.BitAnd, op(Operation.BitAnd, op(Operation.NOP, op(Operation.NOP, x)), ref("y")), x, ref("y"));
		// A range with equal bounds, x[4:4], becomes a single bit select of width 1.
		Expression select = op(Operation.BitRange, x, c(4), c(4));
		assertOperation(Operation.BitSelect, select, x, c(4));
		assertEquals(Integer.valueOf(1), select.getWidth());
		assertOperation(Operation.BitRange, op(Operation.BitRange, x, c(4), c(3)), x, c(4), c(3));
		// For a 1-bit constant, selecting bit 0 gives the constant itself wrapped in a NOP, while
		// bit 1 stays a select.
		Expression bit = c(1, 1);
		Expression nop = op(Operation.BitSelect, bit, c(0));
		assertOperation(Operation.NOP, nop, bit);
		assertEquals(Integer.valueOf(1), nop.getWidth());
		assertOperation(Operation.BitSelect, op(Operation.BitSelect, bit, c(1)), bit, c(1));
		// Bit 0 of an 8-bit constant is not reduced; the operand still matches c(5) because isSame
		// on constants ignores width.
		assertOperation(Operation.BitSelect, op(Operation.BitSelect, c(5, 8), c(0)), c(5), c(0));
		// A select of a range adds the range's low bound, so x[7:2][1] becomes x[1+2]; a select of
		// a select gives x[1+3] the same way.
		assertOperation(Operation.BitSelect, op(Operation.BitSelect, op(Operation.BitRange, x, c(7), c(2)), c(1)),
				x, op(Operation.Plus, c(1), c(2)));
		assertOperation(Operation.BitSelect, op(Operation.BitSelect, op(Operation.BitSelect, x, c(3)), c(1)),
				x, op(Operation.Plus, c(1), c(3)));
		// A non-constant index leaves the select unchanged, even on a 1-bit operand.
		assertOperation(Operation.BitSelect, op(Operation.BitSelect, bit, x), bit, x);
	}

	@Test
	public void associativeOperandsIdentitiesAndOverrides() {
		Expression a = ref("a"), b = ref("b"), d = ref("d");
		// A nested operation of the same kind is flattened into one operand list; one of a
		// different kind stays nested.
		assertOperation(Operation.BitOr, op(Operation.BitOr, a, op(Operation.BitOr, b, d)), a, b, d);
		assertOperation(Operation.BitOr, op(Operation.BitOr, a, op(Operation.BitAnd, b, d)), a, op(Operation.BitAnd, b, d));
		// -1 is dropped from BitAnd as its identity; when every operand is -1, one is kept.
		assertOperation(Operation.BitAnd, op(Operation.BitAnd, c(-1), a, c(-1)), a);
		assertOperation(Operation.BitAnd, op(Operation.BitAnd, c(-1), c(-1)), c(-1));
		assertOperation(Operation.BitAnd, op(Operation.BitAnd, a, op(Operation.BitAnd, c(-1), c(-1))), a);
		// Concatenation flattens too, but keeps its 0 operand.
		assertOperation(Operation.Concatenate, op(Operation.Concatenate, a, c(0), op(Operation.Concatenate, b)), a, c(0), b);
		// A 0 operand replaces the whole BitAnd or Multiply, even when it sits inside a flattened
		// operand.
		assertOperation(Operation.BitAnd, op(Operation.BitAnd, a, c(0), b), c(0));
		assertOperation(Operation.Multiply, op(Operation.Multiply, a, op(Operation.Multiply, b, c(0)), d), c(0));
		// Minus is not flattened and keeps its leading 0; Plus drops the nested 0 and keeps one.
		assertOperation(Operation.Minus, op(Operation.Minus, c(0), op(Operation.Minus, b, d)), c(0), op(Operation.Minus, b, d));
		assertOperation(Operation.Plus, op(Operation.Plus, c(0), op(Operation.Plus, c(0))), c(0));
	}

	@Test
	public void sameConstantWidthAndCopy() {
		Expression a = ref("a"), b = ref("b");
		// isSame depends on the operation kind, the operand count and each operand in turn.
		Expression eq = op(Operation.Eq, a, c(1));
		assertTrue(eq.isSame(op(Operation.Eq, ref("a"), c(1))));
		assertFalse(eq.isSame(op(Operation.Eq, a, c(2))));
		assertFalse(eq.isSame(op(Operation.Neq, a, c(1))));
		assertFalse(op(Operation.Plus, a, b).isSame(op(Operation.Plus, a, b, b)));
		assertFalse(eq.isSame(a));
		// Comparisons and reductions are 1 bit wide. An array select takes the width 6 of its
		// array operand, while Plus with an operand of unknown width has none.
		assertEquals(Integer.valueOf(1), eq.getWidth());
		assertEquals(Integer.valueOf(1), op(Operation.BitXorAll, a).getWidth());
		assertEquals(Integer.valueOf(6), op(Operation.ArraySelect, c(0, 6), b).getWidth());
		assertNull(op(Operation.Plus, c(0, 6), b).getWidth());
		Expression ternary = op(Operation.Ternary, a, b, c(3));
		// Both copy overloads are given a null parent and must return an equal but distinct tree.
		Expression copy = ternary.copy("v", (Dynamic.Branch) null);
		assertNotSame(ternary, copy);
		assertOperation(Operation.Ternary, copy, a, b, c(3));
		assertOperation(Operation.Ternary, ternary.copy(null, (Expression.Branch) null), a, b, c(3));
	}
}
