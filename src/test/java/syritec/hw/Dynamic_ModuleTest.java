/*
 * Builds a small module tree with one element of each kind under a top branch and checks what each
 * element reports. It then copies the module under a new name and checks that the copy has the
 * same keys, new element objects, and expressions that are equal but not shared. Each element
 * attaches itself to the parent branch given at construction. So the copy is inspected through
 * branch lookups, not through the original references.
 */
package syritec.hw;

import static org.junit.Assert.*;

import org.junit.Test;

public class Dynamic_ModuleTest {
	/**
	 * Every constant here is 8 bits wide with no source text; only its integer value is checked.
	 */
	private static Expression constant(int value) {
		return new Expression_ConstantInt(value, 8, null);
	}

	@Test
	public void moduleHoldsItsElementsAndCopiesDeeply() {
		Dynamic_Module module = new Dynamic_Module("top", null, null);
		Dynamic.Branch top = (Dynamic.Branch) module.getDynamicNode();
		Dynamic_Instance inst = new Dynamic_Instance("u0", top, "adder");
		Dynamic_Parameter param = new Dynamic_Parameter("P", top, null, false, "g");
		// P is built with a null value yet reads as the integer 1 below; Q is given 7 and marked
		// local.
		Dynamic_Parameter local = new Dynamic_Parameter("Q", top, constant(7), true, null);
		// The default parameter and the connection hang below the instance's branch, not the top,
		// so the copy must carry them under u0.
		Dynamic_DefParam defParam = new Dynamic_DefParam("P", (Dynamic.Branch) inst.getDynamicNode(), constant(3));
		Dynamic_Connection conn = new Dynamic_Connection("a", (Dynamic.Branch) inst.getDynamicNode(),
				new Expression_Operation(Expression_Operation.Operation.BitSelect, new Expression_NamedReference("x"), constant(2)));
		Dynamic_Initial init = new Dynamic_Initial("i0", top, new Expression_NamedReference("r"), constant(0));
		Dynamic_Logic logic = new Dynamic_Logic(new Expression_NamedReference("r"), constant(1));
		// Mistake: a logic named without '!' is renamed so it cannot clash with the module's elements
		Dynamic_Mux mux = new Dynamic_Mux("m0", top, new Expression_NamedReference("r"), constant(5), logic);

		assertEquals("adder", inst.getModuleName());
		assertEquals(Integer.valueOf(1), param.getValue().getInteger());
		assertFalse(param.isLocal());
		assertEquals("g", param.getGroupName());
		assertEquals(Integer.valueOf(7), local.getValue().getInteger());
		assertTrue(local.isLocal());
		assertEquals(Integer.valueOf(3), defParam.getValue().getInteger());
		assertEquals(Integer.valueOf(0), init.getValue().getInteger());
		assertEquals("r", ((Expression_NamedReference) init.getTarget()).getTarget());
		assertEquals("r", ((Expression_NamedReference) mux.getTarget()).getTarget());
		assertEquals(Integer.valueOf(5), mux.getValue().getInteger());
		// The logic sits below the mux's branch under its node name with a leading '!', so the
		// lookup key is built the same way.
		String logicName = "!" + logic.getDynamicNode().getName();
		assertTrue(((Dynamic.Branch) mux.getDynamicNode()).get(logicName).getDynamic() instanceof Dynamic_Logic);
		// A connection built with no expression has a null value.
		assertNull(new Dynamic_Connection("b", null, null).getValue());

		// The copy is made with a new name and no parent, and every element below must be cloned
		// with it.
		Dynamic_Module copy = (Dynamic_Module) module.copy("top2", null);
		Dynamic.Branch top2 = (Dynamic.Branch) copy.getDynamicNode();
		// Comparing the key sets as strings checks both the names and their order.
		assertEquals(top.keySet().toString(), top2.keySet().toString());
		assertNotSame(inst, top2.get("u0").getDynamic());
		Dynamic.Branch inst2 = (Dynamic.Branch) top2.get("u0");
		assertEquals("adder", ((Dynamic_Instance) inst2.getDynamic()).getModuleName());
		assertEquals(Integer.valueOf(3), ((Dynamic_DefParam) inst2.get("P").getDynamic()).getValue().getInteger());
		// The copied bit select must match by isSame yet be a different object, so the copy shares
		// no expression tree with the original.
		assertTrue(((Dynamic_Connection) inst2.get("a").getDynamic()).getValue().isSame(conn.getValue()));
		assertNotSame(conn.getValue(), ((Dynamic_Connection) inst2.get("a").getDynamic()).getValue());
		assertEquals(Integer.valueOf(1), ((Dynamic_Parameter) top2.get("P").getDynamic()).getValue().getInteger());
		assertEquals(Integer.valueOf(7), ((Dynamic_Parameter) top2.get("Q").getDynamic()).getValue().getInteger());
		assertTrue(((Dynamic_Parameter) top2.get("Q").getDynamic()).isLocal());
		Dynamic_Mux mux2 = (Dynamic_Mux) top2.get("m0").getDynamic();
		assertEquals(Integer.valueOf(5), mux2.getValue().getInteger());
		assertEquals(Integer.valueOf(1), ((Dynamic_Logic) ((Dynamic.Branch) mux2.getDynamicNode()).get(logicName).getDynamic()).getValue().getInteger());
		assertEquals(Integer.valueOf(0), ((Dynamic_Initial) top2.get("i0").getDynamic()).getValue().getInteger());
	}
}
