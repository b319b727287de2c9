/*
 * Builds a design whose top module holds a parameter, a named constant, a wire, an array and a
 * string constant, then checks what references to them report. Value, width and constancy come
 * from the target. Named references resolve by name below the branch they are placed in, and
 * constants compare by value alone. A last test runs with a one-second timeout on an array that
 * has no element.
 */
package syritec.hw;

import static org.junit.Assert.*;

import org.junit.Test;

public class Expression_ReferenceTest {
	@Test
	public void referencesGiveTheirTargetsValuesAndWidths() {
		Dynamic.Branch design = (Dynamic.Branch) new Dynamic_Module("design", null, null).getDynamicNode();
		Dynamic.Branch top = (Dynamic.Branch) new Dynamic_Module("top", design, null).getDynamicNode();
		Dynamic_Parameter param = new Dynamic_Parameter("P", top, null, false, null);
		// A named constant under top with value 9, width 4 and source text.
		Expression constant = new Expression_ConstantInt("C", top, 9, 4, "4'd9");
		// The wire's width is a reference stored as !width that points at the constant. So the
		// wire is 9 wide, from the constant's value, not 4 from its width.
		Dynamic_Wire wire = new Dynamic_Wire("w", top, new Expression_Reference("!width", (Dynamic.Branch) null, constant.getDynamicNode()));
		Dynamic_Array array = new Dynamic_Array("arr", top, new Expression_ConstantInt(3, null, null));
		// The element below the array supplies the array's width of 16.
		new Dynamic_Wire("e", (Dynamic.Branch) array.getDynamicNode(), new Expression_ConstantInt(16, null, null));

		Expression toParam = new Expression_Reference(param.getDynamicNode());
		// A parameter built with a null value reads as 1, has no width and counts as constant.
		assertEquals(Integer.valueOf(1), toParam.getInteger());
		assertNull(toParam.getWidth());
		assertTrue(toParam.isConstant());
		Expression toConstant = new Expression_Reference(constant.getDynamicNode());
		assertEquals(Integer.valueOf(9), toConstant.getInteger());
		assertEquals(Integer.valueOf(4), toConstant.getWidth());
		assertTrue(toConstant.isConstant());
		Expression toWire = new Expression_Reference(wire.getDynamicNode());
		assertEquals(Integer.valueOf(9), wire.getWidth().a.getInteger());
		assertEquals(Integer.valueOf(9), toWire.getWidth());
		// A wire has a width but no integer value and is not constant.
		assertNull(toWire.getInteger());
		assertFalse(toWire.isConstant());
		assertEquals(Integer.valueOf(16), new Expression_Reference(array.getDynamicNode()).getWidth());
		assertSame(wire.getDynamicNode(), toWire.resolveTarget());

		// Placed below the array, a reference to the wire stores its target as a path from their
		// common branch top, here the single name w.
		Expression_Reference placed = new Expression_Reference("!target", (Dynamic.Branch) array.getDynamicNode(), wire.getDynamicNode());
		DynamicIdentifier target = placed.getTarget();
		assertSame(top, target.getBase());
		assertEquals(1, target.size());
		assertEquals("w", target.get(0));
		assertSame(wire.getDynamicNode(), target.get());

		// A named reference placed under design finds its child top by name.
		assertSame(top, new Expression_NamedReference("n", design, "top").resolveTarget());
		// Mistakes: a name that is not there, and a reference outside any design
		assertNull(new Expression_NamedReference("n", design, "bottom").resolveTarget());
		assertNull(new Expression_NamedReference("top").resolveTarget());
		// Built from a node instead of a name, it still resolves to top and counts as the same as
		// a reference named top.
		Expression_NamedReference byNode = new Expression_NamedReference("m", design, top);
		assertSame(top, byNode.resolveTarget());
		assertTrue(new Expression_NamedReference("top").isSame(byNode));
		assertFalse(byNode.isSame(new Expression_NamedReference((String) null)));
		Expression_NamedReference outside = new Expression_NamedReference("top");
		// Locking a reference that belongs to no tree still locks its own node.
		outside.lockTree();
		assertTrue(outside.getExpressionNode().isLocked());

		// A string constant is constant with no integer value and compares by its text; a
		// reference to it is constant too.
		Expression text = new Expression_ConstantString("s", top, "abc");
		assertTrue(text.isConstant());
		assertNull(text.getInteger());
		assertTrue(text.isSame(new Expression_ConstantString("abc")));
		assertFalse(text.isSame(new Expression_ConstantString("abd")));
		assertTrue(new Expression_Reference(text.getDynamicNode()).isConstant());
	}

	@Test
	public void constantsAreSameByValue() {
		Expression constant = new Expression_ConstantInt(5, 8, null);
		// Width 8 against 3 and the source text make no difference, but the string "5" is not the
		// same as the integer.
		assertTrue(constant.isSame(new Expression_ConstantInt(5, 3, "3'd5")));
		assertFalse(constant.isSame(new Expression_ConstantInt(6, 8, null)));
		assertFalse(constant.isSame(new Expression_ConstantString("5")));
		// Both copy overloads keep the width of 8.
		Expression copy = constant.copy("k", (Expression.Branch) null);
		assertEquals(Integer.valueOf(5), copy.getInteger());
		assertEquals(Integer.valueOf(8), copy.getWidth());
		assertEquals(Integer.valueOf(8), constant.copy("k", (Dynamic.Branch) null).getWidth());
	}

	@Test(timeout = 1000)
	public void anArrayWithNoElementHasNoWidth() {
		// A reference to an array with no element has a null width, and the timeout fails the test
		// if working that out never ends.
		Dynamic_Array array = new Dynamic_Array("a", null, null, null);
		assertNull(new Expression_Reference(array.getDynamicNode()).getWidth());
	}
}
