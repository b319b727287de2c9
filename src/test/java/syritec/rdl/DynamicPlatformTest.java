/*
 * Checks how platforms are resolved and how their terminals are joined end to end. Each test
 * declares definitions through a fresh Descriptions, builds a root platform with platform and
 * decl, and runs d.resolve. It then compares d.reported() and d.log with the expected errors and
 * walks the elaborated tree with get. End-to-end links are compared with assertSame, so a passing
 * check means the terminals share one End2EndLink object, not equal copies. The language count
 * reads RecordingPlugin.calls, which is a static list.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;

import java.util.Arrays;

import org.junit.Test;

public class DynamicPlatformTest {
	@Test
	public void platformLinksJoinLeafTerminalsEndToEnd() {
		Descriptions d = new Descriptions();
		// Leaf gives every instance one wire terminal t plus a language external, so each copy
		// adds exactly one leaf terminal that a link can join.
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(d.wire, name("t")), decl(d.lang, name("language")));
		// leaf names Leaf without holding it; resolving top replaces a and b with elaborated
		// platforms, as the checks on a show.
		Dynamic_PlatformIndirect leaf = new Dynamic_PlatformIndirect(null, null, LOC, null, d.named("Leaf"));
		// an indexed connection inside a platform that is not the root
		Dynamic_Platform rackDef = d.platformDef("Rack", decl(d.lang, name("language")),
				decl(leafDef, field("p", integer(2)), field("q", integer(2))),
				decl(link(), field("M", integer(2)), Arrays.asList(id("p", "[index#0]", "t"), id("q", "[index#0]", "t"))));
		Dynamic_Platform top = platform("top", null,
				decl(d.lang, name("language")),
				decl(leaf, name("a"), name("b"), name("a")),
				decl(rackDef, name("r")),
				decl(link(), field("L"), Arrays.asList(id("a", "t"), id("b", "t"))),
				decl(leafDef, field("c"), Arrays.asList(conn(null, id("L")))));

		// Declaring a twice is the only fault here. resolve returns false and a single
		// DuplicateField report names the field and its parent top, while b, c and r are still
		// elaborated.
		assertFalse(d.resolve(top, false));
		assertEquals(Arrays.asList("DuplicateField"), d.reported());
		assertTrue(d.log.get(0).contains("DuplicateField a, top"));

		// L joins a.t and b.t, and c's one connection ties its first terminal t to L, so all three
		// terminals share one End2EndLink of size 3.
		End2EndLink ab = end2End(get(top, "a", "t"));
		assertEquals(3, ab.size());
		assertSame(ab, end2End(get(top, "b", "t")));
		assertSame(ab, end2End(get(top, "c", "t")));
		Dynamic rack = get(top, "r");
		// Rack's link M has two elements and index#0 runs over them. Element 0 joins p[0].t with
		// q[0].t and element 1 joins p[1].t with q[1].t, giving two separate links of two
		// terminals each, not one link of four.
		End2EndLink pq0 = end2End(get(rack, "p", "[0]", "t")), pq1 = end2End(get(rack, "p", "[1]", "t"));
		assertSame(pq0, end2End(get(rack, "q", "[0]", "t")));
		assertSame(pq1, end2End(get(rack, "q", "[1]", "t")));
		assertNotSame(pq0, pq1);
		assertEquals(2, pq1.size());

		// a is no longer a Dynamic_PlatformIndirect, so the reference was replaced in the tree
		// rather than kept beside an elaborated copy.
		Dynamic_Platform a = (Dynamic_Platform) get(top, "a");
		assertFalse(a instanceof Dynamic_PlatformIndirect);
		assertTrue(a.isLeafPlatform());
		assertFalse(top.isLeafPlatform());
		// typeMatch holds both against an element of Rack's array p and against the unresolved
		// reference leaf, since all of them stem from Leaf.
		assertTrue(a.typeMatch(get(rack, "p", "[1]")));
		assertTrue(a.typeMatch(leaf));
		// getPlugin returns the very child node t, the same object that get reaches by path.
		assertSame(get(a, "t"), a.getPlugin("t"));
		// one language each for top, a, b, c, r and the array elements, none for the templates
		assertEquals(9, java.util.Collections.frequency(RecordingPlugin.calls, "exist language"));
	}

	@Test
	public void connectionErrorsAreReported() {
		Descriptions d = new Descriptions();
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(d.wire, name("t")), decl(d.lang, name("language")));
		Dynamic_Platform hubDef = d.platformDef("Hub", decl(d.lang, name("language")), decl(link(), field("H")));
		// Each declaration after language carries a fault, and the expected list fixes both the
		// kinds of report and the order in which resolve gives them.
		Dynamic_Platform top = platform("top", null,
				decl(d.lang, name("language")),
				decl(leafDef, name("a"), field("p", integer(3))),
				decl(hubDef, field("h"), Arrays.asList(conn(id("H"), id("a", "t")))),
				decl(leafDef, field("c"), Arrays.asList(conn(id("t"), id("a")))),
				decl(link(), field("L"), Arrays.asList(id("a", "t"), id("a"))),
				decl(link(), field("M"), Arrays.asList(id("a", "t"))),
				decl(new Terminal_Struct(null, (Terminal.Branch) null, 1, LOC, null), name("s")),
				decl(link(), field("W"), Arrays.asList(id("p", "[1]", "t"), id("s"))),
				decl(link(), field("N", integer(2)), Arrays.asList(id("p", "[index#0]", "t"))),
				decl(link(), field("K", integer(3), integer(1)), Arrays.asList(id("p", "[index#0]", "t"))),
				decl(link(), field("J", integer(3)), Arrays.asList(id("p", "[index#1]", "t"))),
				decl(leafDef, field("e"), Arrays.asList(null, null, conn(null, id("M")))));

		assertFalse(d.resolve(top, false));
		assertEquals(Arrays.asList("ConnectionPlatformSwapped", "BadLinkIdentifier", "BadTerminalIdentifier", "LinkTypeMismatch",
				"ArrayConnBound", "ArrayConnNumIndex", "ArrayConnNumIndex",
				"TerminalTooManyConn", "TerminalReportUpper", "TerminalReportExtra", "InvalidTerminalPosition"), d.reported());
		// The eleventh report, InvalidTerminalPosition, names top.e and position 3. e's connection
		// list leaves two slots empty and puts M third, while Leaf declares only t and language.
		assertTrue(d.log.get(10).contains("top.e, 3"));
		// W names only p[1], and the indexed links N, K and J were all reported, so p[0].t ends
		// with no end-to-end link at all.
		assertNull(end2End(get(top, "p", "[0]", "t")));
	}

	@Test
	public void terminalsJoinEndToEndAcrossThePlatformHierarchy() {
		Descriptions d = new Descriptions();
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(d.wire, name("t")), decl(d.lang, name("language")));
		// Mid has its own terminal t, linked by D to the t of its inner Leaf s, so a link on m.t
		// also reaches m.s.t.
		Dynamic_Platform midDef = d.platformDef("Mid", decl(d.lang, name("language")), decl(d.wire, name("t")),
				decl(leafDef, name("s")), decl(link(), field("D"), Arrays.asList(id("t"), id("s", "t"))));
		// c is declared first, so its end-to-end link is merged with m's and n's
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")), decl(leafDef, name("c")), decl(midDef, name("m"), name("n")),
				decl(link(), field("U"), Arrays.asList(id("m", "t"), id("n", "t"), id("c", "t"))));

		assertTrue(d.resolve(top, false));
		End2EndLink e2e = end2End(get(top, "m", "s", "t"));
		// Worked count: D joins m.t with m.s.t and n.t with n.s.t, and U joins m.t, n.t and c.t.
		// The merged link therefore holds m.t, m.s.t, n.t, n.s.t and c.t, five terminals.
		assertEquals(5, e2e.size());
		assertSame(e2e, end2End(get(top, "n", "s", "t")));
		assertSame(e2e, end2End(get(top, "c", "t")));
	}

	@Test
	public void arraysAndReferencesReportTheirErrors() {
		Descriptions d = new Descriptions();
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(d.wire, name("t")), decl(d.lang, name("language")));
		// U is a unit, not a platform, so the reference b to it cannot be elaborated as a
		// platform.
		new Dynamic_Unit("U", d.ns, null, LOC, null);
		// Loop contains y, a reference to Loop itself, so expanding c could never stop on its own.
		d.platformDef("Loop", decl(d.lang, name("language")),
				decl(new Dynamic_PlatformIndirect(null, null, LOC, null, d.named("Loop")), name("y")));
		// g is a 2 by 3 array of Leaf. z has bound 0 and u has a bound with no value, which gives
		// the ArrayBound and UnresolvedArrayBound reports at the head of the list.
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")),
				decl(leafDef, field("g", integer(2), integer(3)), field("z", integer(0)), field("u", value(null))),
				decl(new Dynamic_PlatformIndirect(null, null, LOC, null, d.named("Nothing")), name("a")),
				decl(new Dynamic_PlatformIndirect(null, null, LOC, null, d.named("U")), name("b")),
				decl(new Dynamic_PlatformIndirect(null, null, LOC, null, d.named("Loop")), name("c")));

		assertFalse(d.resolve(top, false));
		// each reference left in place is then a platform without a language
		assertEquals(Arrays.asList("ArrayBound", "UnresolvedArrayBound", "UnresolvedIdentifier", "BadPlatformIdentifier",
				"CircularIdentifier", "PlatformLanguage", "PlatformLanguage", "PlatformLanguage"), d.reported());
		// With bounds 2 and 3, g[1][2] is the last element of the two-level array, and it still
		// holds Leaf's terminal t despite the other errors.
		assertNotNull(get(top, "g", "[1]", "[2]", "t"));
	}

	@Test
	public void aTerminalGivenByNameKeepsItsLinkWhenResolved() {
		Descriptions d = new Descriptions();
		// S is a struct with one wire x, and Bus is an array of two S, so a.u and b.u each end
		// with elements [0] and [1].
		Terminal_Struct pair = new Terminal_Struct("S", d.ns, false, 1, LOC, null);
		pair.addDeclarationList(Arrays.asList(decl(d.wire, name("x"))));
		new Terminal_Array("Bus", d.ns, false, LOC, null, integer(2), d.named("S"));
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(d.lang, name("language")),
				decl(new Terminal_Indirect(null, (Terminal.Branch) null, LOC, null, d.named("S")), name("t")),
				decl(new Terminal_Indirect(null, (Terminal.Branch) null, LOC, null, d.named("Bus")), name("u")));
		// the connections are made while a.t, b.t, a.u and b.u are still references to S and Bus
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")),
				decl(link(), field("L"), Arrays.asList(id("a", "t"), id("b", "t"))),
				decl(link(), field("M", integer(2)), Arrays.asList(id("a", "u", "[index#0]"), id("b", "u", "[index#0]"))),
				decl(leafDef, name("a"), name("b")));

		// a.t becomes a Terminal_Struct on resolve, yet the links made on the reference now join
		// the wire x inside it.
		assertTrue(d.resolve(top, false));
		assertTrue(get(top, "a", "t") instanceof Terminal_Struct);
		assertSame(end2End(get(top, "a", "t", "x")), end2End(get(top, "b", "t", "x")));
		assertEquals(2, end2End(get(top, "a", "t", "x")).size());
		// M's index#0 runs over Bus's two elements, so a.u[1].x and b.u[1].x share a link of two,
		// apart from the [0] pair.
		assertSame(end2End(get(top, "a", "u", "[1]", "x")), end2End(get(top, "b", "u", "[1]", "x")));
		assertEquals(2, end2End(get(top, "b", "u", "[1]", "x")).size());
	}
}
