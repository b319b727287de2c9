/*
 * Builds a module with two nested generate loops of bounds 4 and 2 and places a wire of width 8 in
 * them. It then checks how the arrays nest and how generates wrap references in array selects and
 * bind them to an index.
 */
package syritec.hw;

import static org.junit.Assert.*;

import org.junit.Test;

import syritec.hw.Expression_Operation.Operation;

public class Dynamic_GenerateTest {
	/**
	 * Returns the operand at that index, taken as the index-th child of the expression's node.
	 */
	private static Expression operand(Expression expression, int index) {
		return ((Expression.Branch) expression.getExpressionNode()).get(index).getValue().getExpression();
	}

	/**
	 * An ArraySelect's first operand is the array expression, and its second resolves back to the
	 * generate's node.
	 */
	private static void assertSelect(Expression expression, Expression array, Dynamic_Generate generate) {
		assertEquals(Operation.ArraySelect, ((Expression_Operation) expression).getOperation());
		assertTrue(operand(expression, 0).isSame(array));
		assertSame(generate.getDynamicNode(), operand(expression, 1).resolveTarget());
	}

	@Test
	public void generateLoopsBuildArraysAndBindReferences() {
		Dynamic.Branch top = (Dynamic.Branch) new Dynamic_Module("top", null, null).getDynamicNode();
		Dynamic_Generate outer = new Dynamic_Generate("g0", top, new Expression_ConstantInt(4, null, null));
		Dynamic_Generate inner = new Dynamic_Generate("g1", (Dynamic.Branch) outer.getDynamicNode(), new Expression_ConstantInt(2, null, null));
		Dynamic_Wire wire = new Dynamic_Wire("w", null, new Expression_ConstantInt(8, null, null));
		Dynamic_Array array = new Dynamic_Array("w", top, inner, wire);

		// The outer array takes the outer bound 4 and the wire's parent array the inner bound 2,
		// while the width stays the wire's 8.
		assertEquals(Integer.valueOf(4), array.getBound().getInteger());
		Dynamic.Node nested = wire.getDynamicNode().getParent();
		assertEquals(Integer.valueOf(2), ((Dynamic_Array) nested.getDynamic()).getBound().getInteger());
		assertSame(array.getDynamicNode(), nested.getParent());
		assertEquals(Integer.valueOf(8), new Expression_Reference(array.getDynamicNode()).getWidth());

		Expression ref = new Expression_Reference(array.getDynamicNode());
		Expression one = Dynamic_Generate.generateReference(ref, inner);
		assertSelect(one, ref, inner);
		// With every enclosing generate, selects nest outermost first, as ref[g0][g1]; with no
		// generate the reference comes back unchanged.
		Expression all = Dynamic_Generate.generateReferences(ref, inner);
		assertSelect(operand(all, 0), ref, outer);
		assertSelect(all, operand(all, 0), inner);
		assertSame(ref, Dynamic_Generate.generateReferences(ref, null));

		// Binding replaces the innermost generate's index with 1, giving ref[g0][1], and leaves
		// all itself untouched.
		Expression bound = all.bindGenerateReference(new Expression_ConstantInt(1, null, null));
		assertSelect(operand(bound, 0), ref, outer);
		assertEquals(Integer.valueOf(1), operand(bound, 1).getInteger());
		assertSelect(all, operand(all, 0), inner);
		new Dynamic_Connection("c", top, one);
		assertSelect(((Dynamic_Connection) top.get("c").getDynamic()).getValue(), ref, inner);
		assertEquals(Integer.valueOf(9), new Expression_Reference(inner.getDynamicNode()).bindGenerateReference(new Expression_ConstantInt(9, null, null)).getInteger());
		// Mistake: nothing refers to a generate
		assertSame(ref, ref.bindGenerateReference(new Expression_ConstantInt(1, null, null)));
	}
}
