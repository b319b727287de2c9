/*
 * Checks how values are connected to the parameters of a terminal definition and how parameter
 * values unify. defineBus puts into d.ns a bus with parameter $w, default 2, and with array fields
 * sized by parameters. bus builds a reference to it with name and value pairs as connections, and
 * after resolve the element count of d shows which value reached $w. The last test works on
 * Parameter_Value and Value directly, against a bare ResolveTable.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;
import static syritec.rdl.TerminalTest.names;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import syritec.util.Pair;

public class ParameterTest {
	final Descriptions d = new Descriptions();

	/** bus($w = 2) { pin d[$w]; pin e0[bounds[0]]; ... } */
	void defineBus(Parameter... bounds) {
		new Terminal_Struct("pin", d.ns, false, -1, LOC, null);
		Terminal_Struct bus = new Terminal_Struct("bus", d.ns, false, -1, LOC, null);
		// $w defaults to 2, so a bus with no connection gets d with elements [0] and [1].
		bus.addParameterList(Arrays.asList(new Parameter_Value("$w", (Terminal.Branch) null, LOC, null, new Value(2, LOC))));
		List<List<?>> members = new Vector<List<?>>();
		members.add(decl(array(new Parameter_Indirect("$w")), name("d")));
		// Each extra bound becomes an array field after d, named e0, e1 and so on.
		for (int i = 0; i < bounds.length; i++)
			members.add(decl(array(bounds[i]), name("e" + i)));
		bus.addDeclarationList(members);
	}

	Terminal_Array array(Parameter bound) {
		return new Terminal_Array(null, (Terminal.Branch) null, LOC, null, bound, d.named("pin"));
	}

	/** The type bus(connections...), as the parser builds it. */
	Terminal_Indirect bus(Object... connections) {
		Terminal_Indirect retVal = new Terminal_Indirect(null, (Terminal.Branch) null, LOC, null, d.named("bus"));
		List<Pair<String, Parameter>> list = new Vector<Pair<String, Parameter>>();
		// Connections come in name and value pairs. A null name is kept as it is, and z shows that
		// its value still reaches $w.
		for (int i = 0; i < connections.length; i += 2)
			list.add(new Pair<String, Parameter>((String) connections[i], (Parameter) connections[i + 1]));
		retVal.addParameterConnections(list);
		return retVal;
	}

	@Test
	public void connectsParameters() {
		defineBus();
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")), decl(bus("$w", integer(3)), name("x")),
				decl(bus(), name("y")), decl(bus(null, integer(4)), name("z")), decl(bus("$w", integer(5), "$w", integer(6)), name("v")));

		// Worked sizes: x sets $w to 3, y keeps the default 2, and z's nameless value gives 4. v
		// names $w twice, which gives the one ParameterConnFail for 5 and 6, while d takes the
		// first value, 5.
		assertFalse(d.resolve(top, false));
		assertEquals(Arrays.asList("ParameterConnFail"), d.reported());
		assertTrue(d.log.get(0).endsWith("ParameterConnFail 5, 6"));
		assertEquals(Arrays.asList("!bound", "[0]", "[1]", "[2]"), names(get(top, "x", "d")));
		assertEquals(Arrays.asList("!bound", "[0]", "[1]"), names(get(top, "y", "d")));
		assertEquals(4, names(get(top, "z", "d")).size() - 1);
		assertEquals(5, names(get(top, "v", "d")).size() - 1);
		Parameter w = (Parameter) get(top, "x", "$w");
		assertNotNull(w.getDefParam());
		// x has its own copy of $w, and the bound of x.d points back to that copy through
		// getDefParam.
		assertSame(w, ((Parameter) get(top, "x", "d", "!bound")).getDefParam());
	}

	@Test
	public void parameterReferencesMustNameParameters() {
		// e0's bound names $nope, which does not exist, and e1's bound names d, a field rather
		// than a parameter; the connection "d" in bus names that field too. Each failed bound
		// leaves its array with an ArrayBound report.
		defineBus(new Parameter_Indirect("$nope"), new Parameter_Indirect("d"));
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")), decl(bus("d", integer(3)), name("x")));

		assertFalse(d.resolve(top, false));
		assertEquals(Arrays.asList("BadParameterIdentifier", "UnresolvedParameter", "ArrayBound", "BadParameterIdentifier", "ArrayBound"), d.reported());
		// The second report names the full path of the failed reference, down through e0 and its
		// bound entry.
		assertTrue(d.log.get(1).contains("UnresolvedParameter top.x.e0.!bound.$nope"));
	}

	@Test
	public void unknownValuesTakeKnownOnesAndOnlyDefaultsAreDropped() {
		ResolveTable table = new ResolveTable(d, null, false);
		Parameter_Value known = integer(8), unknown = value(null);
		// copy is taken before unify, and the later checks show it does not pick up the value 8
		// that unknown gets.
		Parameter copy = unknown.copy("c", (Dynamic.Branch) null, false, LOC, null, true);

		assertTrue(unknown.unify(known, table));
		assertEquals(Integer.valueOf(8), unknown.getValue().getInteger());
		assertNull(copy.getValue().getInteger());
		// Unifying copy with unknown gives copy the value 8, and copy then refuses 9.
		assertTrue(copy.unify(unknown, table));
		assertFalse(copy.unify(integer(9), table));
		// copy's 8 came from unify, so removeDefault keeps it. known's 8 is dropped by
		// removeDefault, and that is what lets known take 9 afterwards.
		copy.removeDefault();
		assertEquals(Integer.valueOf(8), copy.getValue().getInteger());
		known.removeDefault();
		assertTrue(known.unify(integer(9), table));
		assertEquals("9", known.getValue().getAsString());

		// Values holding static identifiers compare by their path: a different location still
		// matches, a different last name does not.
		Value name = new Value(new StaticIdentifier(d.ns, "a::b", LOC), LOC);
		assertEquals(name, new Value(new StaticIdentifier(d.ns, "a::b", null), null));
		assertNotEquals(name, new Value(new StaticIdentifier(d.ns, "a::c", null), null));
		Terminal_Struct pin = new Terminal_Struct("pin", d.ns, false, -1, LOC, null);
		// A value holding the pin definition does not unify with the text "pin", even though the
		// name is the same.
		assertFalse(new Value(pin, LOC).unify(new Value("pin", LOC), table));
	}
}
