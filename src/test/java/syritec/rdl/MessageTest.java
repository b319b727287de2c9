/*
 * Checks how messages under a Dynamic_Unit are elaborated, matched and unified. def places message
 * array definitions in d.ns, while port and array build references and arrays whose parent is the
 * unit's node. resolve then expands each of them into a "!bound" entry followed by fields (0), (1)
 * and so on. JUnit creates a new instance for each test, so d and unit start fresh every time.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;
import static syritec.rdl.TerminalTest.names;

import java.util.Arrays;

import org.junit.Test;

public class MessageTest {
	final Descriptions d = new Descriptions();
	final Dynamic_Unit unit = new Dynamic_Unit("u", (Dynamic.Branch) null, -1, LOC, null);

	/** A message array definition of 4 parameter fields. */
	Message_Array def(String name) {
		return new Message_Array(name, d.ns, false, false, LOC, null, integer(4), value(new Value((Port) integer(1), LOC)));
	}

	Message_Indirect port(String name, Parameter target) {
		return new Message_Indirect(name, (Dynamic.Branch) unit.getDynamicNode(), false, LOC, null, false, false, target);
	}

	Message_Array array(String name, Parameter bound, String element) {
		return new Message_Array(name, (Dynamic.Branch) unit.getDynamicNode(), false, LOC, null, true, false, bound, d.named(element));
	}

	@Test
	public void elaboratesMessages() {
		Message_Array byteDef = def("byte");
		new Terminal_Struct("pin", d.ns, false, -1, LOC, null);
		// p names byte by identifier and r wraps byteDef in a value, and both elaborate to the
		// same fields. s names pin, a terminal definition, which gives the one
		// BadMessageIdentifier.
		port("p", d.named("byte"));
		array("q", integer(2), "byte");
		port("r", value(new Value((Port) byteDef, LOC)));
		port("s", d.named("pin"));

		assertFalse(d.resolve(unit, false));
		assertEquals(Arrays.asList("BadMessageIdentifier"), d.reported());
		// A message elaborated from byte lists its bound entry "!bound" first, then one child per
		// field, (0) to (3).
		assertEquals(Arrays.asList("!bound", "(0)", "(1)", "(2)", "(3)"), names(get(unit, "p")));
		assertEquals(names(get(unit, "p")), names(get(unit, "r")));
		assertEquals(Arrays.asList("!bound", "(0)", "(1)"), names(get(unit, "q")));
		// Each element of q is itself a full byte message, so q's element (1) lists the same five
		// names as p.
		assertEquals(names(get(unit, "p")), names(get(unit, "q", "(1)")));
		Message q = (Message) get(unit, "q");
		assertNotNull(q.getMessageActual());
		assertSame(unit, q.getPortActual().getUnit());
		assertTrue(q.getPortActual().isCovariant());
		assertFalse(((Port) get(unit, "s")).getPortActual().isCovariant());
		// The copy of s is made with its last argument true, and the check shows it still keeps
		// s's non-covariant actual.
		Port copy = (Port) get(unit, "s").copy("t", (Dynamic.Branch) unit.getDynamicNode(), false, LOC, null, true);
		assertFalse(copy.getPortActual().isCovariant());
	}

	@Test
	public void typeMatchAndUnifyCompareBoundsAndFields() {
		def("byte");
		def("word");
		array("q", integer(2), "byte");
		array("qq", integer(2), "byte");
		array("q2", integer(2), "word");
		array("q3", integer(3), "byte");
		port("p", d.named("byte"));
		d.resolve(unit, false);
		Message p = (Message) get(unit, "p"), q = (Message) get(unit, "q");
		// unexpanded never goes through resolve, so it has no elaborated fields, and both
		// typeMatch and unify with it fail.
		Message_Array unexpanded = new Message_Array(null, (Dynamic.Branch) null, false, LOC, null, true, false, integer(2), d.named("byte"));
		// Clearing the log after resolve leaves reported() with only the messages of the unify
		// calls below.
		d.log.clear();
		ResolveTable table = new ResolveTable(d, null, false);

		assertTrue(port("i", d.named("byte")).typeMatch(p));
		assertFalse(port("j", d.named("word")).typeMatch(p));
		assertTrue(q.typeMatch(get(unit, "qq")));
		assertFalse(q.typeMatch(get(unit, "q3")));
		assertFalse(q.typeMatch(unexpanded));
		assertFalse(q.unify(get(unit, "q3"), table));
		assertFalse(q.unify(unexpanded, table));
		assertFalse(q.unify(get(unit, "q2"), table));
		// Three unify calls fail but only two messages come out, so at least one failing call
		// reports nothing.
		assertEquals(Arrays.asList("IncompatibleMsgFieldExist", "IncompatibleMsgField"), d.reported());
	}

	@Test
	public void arrayBoundsMustBeKnownUnlessParameterized() {
		def("byte");
		Parameter_Value parameterized = value(null);
		// setDefParam ties the unknown value to integer(1) as its definition parameter, so param
		// elaborates one element, (0). open, with no value and nothing behind it, gives
		// UnresolvedArrayBound, and zero gives ArrayBound.
		parameterized.setDefParam(integer(1));
		array("open", value(null), "byte");
		array("zero", integer(0), "byte");
		array("param", parameterized, "byte");

		d.resolve(unit, false);
		assertEquals(Arrays.asList("UnresolvedArrayBound", "ArrayBound"), d.reported());
		assertEquals(Arrays.asList("!bound", "(0)"), names(get(unit, "param")));
		assertFalse(names(get(unit, "zero")).contains("(0)"));
	}

	@Test
	public void indirectNeedsAMessageDefinition() {
		// loop names itself in the namespace, so following it never reaches a definition.
		new Message_Indirect("loop", d.ns, false, false, LOC, null, d.named("loop"));
		port("x", d.named("nothing"));
		port("y", d.named("loop"));

		assertFalse(d.resolve(unit, false));
		// Each message carries the test location, the name searched from the root, and then "::".
		assertTrue(d.log.contains(LOC + ": UnresolvedIdentifier ::nothing, ::"));
		assertTrue(d.log.contains(LOC + ": CircularIdentifier ::loop, ::"));
	}
}
