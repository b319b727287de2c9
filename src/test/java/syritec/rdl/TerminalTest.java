/*
 * Checks how terminals are elaborated, linked, matched and unified. def places named struct
 * definitions in d.ns, ref and array build references and arrays to them by name, and struct
 * builds a nameless struct that is compared by its fields. Each test resolves a top platform and
 * inspects it with get and names. names is static and is also used by MessageTest and
 * ParameterTest.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class TerminalTest {
	final Descriptions d = new Descriptions();

	Terminal_Indirect ref(String definition) {
		return new Terminal_Indirect(null, (Terminal.Branch) null, LOC, null, d.named(definition));
	}

	Terminal_Struct def(String name, List<?>... members) {
		Terminal_Struct retVal = new Terminal_Struct(name, d.ns, false, -1, LOC, null);
		retVal.addDeclarationList(Arrays.asList(members));
		return retVal;
	}

	/** A type without a definition: its instances compare by structure. */
	static Terminal_Struct struct(List<?>... members) {
		Terminal_Struct retVal = new Terminal_Struct(null, (Terminal.Branch) null, -1, LOC, null);
		retVal.addDeclarationList(Arrays.asList(members));
		return retVal;
	}

	Terminal_Array array(Parameter bound, String element) {
		return new Terminal_Array(null, (Terminal.Branch) null, LOC, null, bound, d.named(element));
	}

	static int count(Descriptions d, String messageClass) {
		// count tallies one message class among all reports so far, so its result depends on
		// whether the log was cleared in between.
		return Collections.frequency(d.reported(), messageClass);
	}

	static List<String> names(Dynamic dynamic) {
		List<String> retVal = new Vector<String>();
		// names casts the node to a branch, so calling it on a leaf throws ClassCastException.
		// Keys come in the branch's iteration order, which the checks show as declaration order,
		// with "!bound" first for arrays.
		for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) dynamic.getDynamicNode())
			retVal.add(entry.getKey());
		return retVal;
	}

	@Test
	public void elaboratesTerminals() {
		def("pin");
		// bus declares a twice; the second one is dropped and reported, leaving a and b.
		def("bus", decl(ref("pin"), name("a"), name("b"), name("a")));
		Dynamic_Platform top = platform("top", null, decl(ref("bus"), name("x")), decl(array(integer(3), "bus"), name("arr")));

		assertFalse(d.resolve(top, false));
		assertTrue(get(top, "x") instanceof Terminal_Struct);
		assertEquals(Arrays.asList("a", "b"), names(get(top, "x")));
		assertFalse(get(top, "x").getDynamicNode().isLeaf());
		// Only the outer terminal x counts as a root terminal; its field a does not.
		assertTrue(((AbstractTerminal.DefaultActual) ((Terminal) get(top, "x")).getTerminalActual()).isRootTerminal());
		assertFalse(((AbstractTerminal.DefaultActual) ((Terminal) get(top, "x", "a")).getTerminalActual()).isRootTerminal());
		// arr, with bound 3, lists "!bound" and then [0] to [2], each a full bus with fields a and
		// b.
		assertEquals(Arrays.asList("!bound", "[0]", "[1]", "[2]"), names(get(top, "arr")));
		assertEquals(Arrays.asList("a", "b"), names(get(top, "arr", "[2]")));
		assertTrue(d.log.contains(LOC + ": DuplicateField a, top.x"));
	}

	@Test
	public void unionAllowsOneConnectionAndExtraConnectionsAreReportedOnce() {
		def("pin");
		Terminal_Union union = new Terminal_Union(null, (Terminal.Branch) null, 2, LOC, null);
		union.addDeclarationList(Arrays.asList(decl(ref("pin"), name("a"), name("b"))));
		// t and w are both declared with the same union object, and neither is given a connection
		// inside sub.
		Dynamic_Platform sub = d.platformDef("sub", decl(union, name("t")), decl(union, name("w")));
		Dynamic_Platform top = platform("top", null, decl(sub, name("s")),
				decl(link(), field("L1"), Arrays.asList(id("s", "t"))),
				decl(link(), field("L2"), Arrays.asList(id("s", "t"))));

		assertFalse(d.resolve(top, false));
		// empty members count as connected: both of w's are
		assertTrue(d.log.contains("top.s.w: TerminalUnionMultiConn 2"));
		// t, linked by both L1 and L2, gives one TerminalTooManyConn, and the Upper and Extra
		// reports name the first and the second link.
		assertEquals(1, count(d, "TerminalUnionMultiConn"));
		assertEquals(1, count(d, "TerminalTooManyConn"));
		assertTrue(d.log.contains("top.s.t: TerminalReportUpper top.L1"));
		assertTrue(d.log.contains("top.s.t: TerminalReportExtra top.L2"));
	}

	@Test
	public void typeMatchAndUnifyCompareFields() {
		def("pin");
		def("bus", decl(ref("pin"), name("a")));
		// x and v share one nameless struct, y differs in a field name and z has one field fewer.
		// w's second field is a bus, b1 and b2 share the bus definition, and a2 and a3 differ only
		// in bound, 2 against 3.
		Dynamic_Platform top = platform("top", null,
				decl(struct(decl(ref("pin"), name("a"), name("b"))), name("x"), name("v")),
				decl(struct(decl(ref("pin"), name("a"), name("c"))), name("y")),
				decl(struct(decl(ref("pin"), name("a"))), name("z")),
				decl(struct(decl(ref("pin"), name("a")), decl(ref("bus"), name("b"))), name("w")),
				decl(ref("bus"), name("b1"), name("b2")),
				decl(array(integer(2), "pin"), name("a2")), decl(array(integer(3), "pin"), name("a3")));
		d.resolve(top, false);
		// Clearing the log leaves only what typeMatch and unify report below. Four unify calls
		// fail here, yet only three messages appear.
		d.log.clear();
		ResolveTable table = new ResolveTable(d, null, false);

		assertTrue(get(top, "x").typeMatch(get(top, "v")));
		assertTrue(get(top, "b1").typeMatch(get(top, "b2")));
		assertFalse(get(top, "x").typeMatch(get(top, "y")));
		assertFalse(get(top, "x").typeMatch(get(top, "z")));
		assertFalse(get(top, "a2").typeMatch(get(top, "a3")));
		assertTrue(get(top, "x").unify(get(top, "v"), table));
		assertFalse(get(top, "x").unify(get(top, "y"), table));
		assertFalse(get(top, "x").unify(get(top, "z"), table));
		assertFalse(get(top, "x").unify(get(top, "w"), table));
		assertFalse(get(top, "a2").unify(get(top, "a3"), table));
		// a field still given by name cannot be unified yet
		assertNull(struct(decl(ref("pin"), name("a"), name("b"))).unify(get(top, "x"), table));
		assertEquals(Arrays.asList("IncompatibleTerminalFieldNum", "IncompatibleTerminalFieldExist", "IncompatibleTerminalField"), d.reported());
	}

	@Test
	public void arrayBoundsMustBeKnownAndPositive() {
		def("pin");
		// open has a bound with no value and zero a bound of 0. Both are reported, and neither
		// array gets an element [0].
		Dynamic_Platform top = platform("top", null, decl(array(value(null), "pin"), name("open")), decl(array(integer(0), "pin"), name("zero")));

		d.resolve(top, false);
		assertEquals(1, count(d, "UnresolvedArrayBound"));
		assertTrue(d.log.contains(LOC + ": ArrayBound 0"));
		assertFalse(names(get(top, "open")).contains("[0]"));
		assertFalse(names(get(top, "zero")).contains("[0]"));
	}

	@Test
	public void indirectNeedsADefinitionOfItsKind() {
		new Message_Array("msg", d.ns, false, false, LOC, null, integer(1), value(new Value((Port) integer(1), LOC)));
		// loop refers to itself by name, so following it never reaches a definition.
		new Terminal_Indirect("loop", d.ns, false, LOC, null, d.named("loop"));
		Dynamic_Platform top = platform("top", null, decl(ref("nothing"), name("x")), decl(ref("msg"), name("y")), decl(ref("loop"), name("z")));

		assertFalse(d.resolve(top, false));
		assertTrue(d.log.contains(LOC + ": UnresolvedIdentifier ::nothing, ::"));
		// msg is a message definition, so a terminal reference to it is of the wrong kind.
		assertTrue(d.log.contains(LOC + ": BadTerminalIdentifier ::msg, ::"));
		assertTrue(d.log.contains(LOC + ": CircularIdentifier ::loop, ::"));
	}

	@Test
	public void linkJoinsLeafTerminalsNestedInTheLinkedTerminals() {
		// The wire e sits two levels down, in struct s inside t, and a link on t joins the e under
		// each linked terminal.
		Terminal_Struct nested = struct(decl(struct(decl(d.wire, name("e"))), name("s")));
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(nested, name("t")), decl(d.lang, name("language")));
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")), decl(leafDef, name("a")), decl(nested, name("t")),
				decl(link(), field("L"), Arrays.asList(id("t"), id("a", "t"))));

		assertTrue(d.log.toString(), d.resolve(top, false));
		End2EndLink e2e = end2End(get(top, "t", "s", "e"));
		// Worked count: the link holds top.t.s.e and top.a.t.s.e, two wires.
		assertEquals(2, e2e.size());
		assertSame(e2e, end2End(get(top, "a", "t", "s", "e")));
	}

	@Test
	public void arrayOfWiresElaboratesEachElement() {
		// Diff is a struct of two wires, p and n; each array element gets both, and resolve logs
		// nothing.
		def("Diff", decl(d.wire, name("p"), name("n")));
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")), decl(array(integer(3), "Diff"), name("ar")));

		assertTrue(d.resolve(top, false));
		assertEquals(Collections.emptyList(), d.log);
		assertEquals(Arrays.asList("!bound", "[0]", "[1]", "[2]"), names(get(top, "ar")));
		assertEquals(Arrays.asList("p", "n"), names(get(top, "ar", "[2]")));
	}
}
