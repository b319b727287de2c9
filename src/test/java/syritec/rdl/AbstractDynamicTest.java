/*
 * Checks how rdl objects compare and resolve. Copies made from a definition match it by name
 * through a shared indirect lineage, until one is changed after resolution. Structs match by their
 * declared members. Resolving a platform through a ResolveTable reports an unresolved parameter at
 * once and an unresolved trigger at finish.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;

import java.util.Arrays;

import org.junit.Test;

public class AbstractDynamicTest {
	/**
	 * Hangs the copy under the parent's branch and passes the original's indirect node, so the
	 * copy's lineage leads back to the original.
	 */
	private static Dynamic copy(Dynamic original, String name, Dynamic parent) {
		return original.copy(name, (Dynamic.Branch) parent.getDynamicNode(), false, LOC, (Indirect.Branch) original.getIndirectNode(), true);
	}

	@Test
	public void copiesMatchByTheirDefinitionUntilModified() {
		Descriptions d = new Descriptions();
		Dynamic_Unit u = new Dynamic_Unit("U", d.ns, null, LOC, null), v = new Dynamic_Unit("V", d.ns, null, LOC, null);
		Dynamic_Platform top = platform("top", null, decl(d.lang, name("language")));
		Dynamic_Unit u1 = (Dynamic_Unit) copy(u, "u1", top), v1 = (Dynamic_Unit) copy(v, "v1", top);
		Dynamic_Unit u2 = (Dynamic_Unit) copy(u1, "u2", top);
		Dynamic_Unit anonymous = new Dynamic_Unit("w", (Dynamic.Branch) top.getDynamicNode(), null, LOC, null);

		// namedMatch is true along one lineage, false across two definitions, and null against a
		// unit built with no definition. typeMatch is false between U and V copies but true
		// against that unit.
		assertTrue(u2.namedMatch(u1));
		assertFalse(u1.namedMatch(v1));
		assertFalse(u1.typeMatch(v1));
		assertNull(u1.namedMatch(anonymous));
		assertTrue(u1.typeMatch(anonymous));

		// before resolution a new child keeps the lineage; after it, the changed copy leaves it
		new Dynamic_Link("l", (Dynamic.Branch) u2.getDynamicNode(), LOC, null);
		// The first resolution reports nothing, so resolve returns true.
		assertTrue(d.resolve(top, false));
		assertTrue(u2.namedMatch(u1));
		// Adding a child to u1 after resolution makes its match with u unknown (null). u2, whose
		// lineage parent is u's indirect node, still matches u.
		new Dynamic_Link("l", (Dynamic.Branch) u1.getDynamicNode(), LOC, null);
		assertNull(u1.namedMatch(u));
		assertSame(u.getIndirectNode(), u2.getIndirectNode().getParent());
		assertTrue(u2.namedMatch(u));
	}

	@Test
	public void typesCompareTheirMembersButNotTheirInternals() {
		// An empty struct used as the member type; each struct below gets one member of it, named
		// f except in the third, where it is named g.
		Terminal_Struct empty = new Terminal_Struct("e", (Dynamic.Branch) null, 0, LOC, null);
		Terminal_Struct[] structs = new Terminal_Struct[3];
		for (int i = 0; i < structs.length; i++) {
			structs[i] = new Terminal_Struct("s" + i, (Dynamic.Branch) null, 2, LOC, null);
			structs[i].addDeclarationList(Arrays.asList(decl(empty, i == 2 ? name("g") : name("f"))));
		}
		// A hidden parameter in the first struct does not stop it matching the second either way
		// round, but a different member name does.
		new Parameter_Value("!p", (Terminal.Branch) structs[0].getTerminalNode(), LOC, null, null);
		assertTrue(structs[0].typeMatch(structs[1]));
		assertTrue(structs[1].typeMatch(structs[0]));
		assertFalse(structs[1].typeMatch(structs[2]));
		// With a second member the counts differ, so the match fails.
		structs[1].addDeclarationList(Arrays.asList(decl(empty, name("g"))));
		assertFalse(structs[0].typeMatch(structs[1]));
	}

	@Test
	public void theStartResolvesFinishesAndAnswersWhetherTheyFailed() {
		Descriptions d = new Descriptions();
		// The link field L connects a terminal zz that is never declared; that shows up only when
		// the table finishes.
		Dynamic_Platform top = platform("top", null, decl(link(), field("L"), Arrays.asList(id("zz"))));
		Dynamic.Branch node = (Dynamic.Branch) top.getDynamicNode();
		new Parameter_Value("$n", node, LOC, null, new Value(3, LOC));
		Dynamic_Platform inner = platform("inner", node);
		// n refers to $n in the enclosing platform and resolves to 3; $m refers to itself and has
		// no enclosing target.
		new Parameter_Indirect("n", (Dynamic.Branch) inner.getDynamicNode(), LOC, null, new ParamIdentifier(null, "$n", LOC));
		Parameter_Indirect self = new Parameter_Indirect("$m", (Dynamic.Branch) inner.getDynamicNode(), LOC, null, new ParamIdentifier(null, "$m", LOC));
		assertNull(self.getTarget().getEnclosing());

		// given the table itself, it only resolves into it
		ResolveTable table = new ResolveTable(d, null, false);
		// Resolving through the table returns false with one unresolved parameter, while n already
		// holds 3.
		assertFalse(top.resolve(table, null, false));
		assertEquals(Arrays.asList("UnresolvedParameter"), d.reported());
		assertEquals(Integer.valueOf(3), ((Parameter) get(inner, "n")).getValue().getInteger());
		assertFalse(table.finish());
		assertEquals(Arrays.asList("UnresolvedParameter", "UnresolvedTriggerExists"), d.reported());

		// finish reaches the inner platform, whose missing language is reported though its finish does not fail
		Descriptions e = new Descriptions();
		// A separate handler, so the messages from the first case do not mix in.
		Dynamic_Platform outer = platform("outer", null, decl(e.lang, name("language")));
		platform("sub", (Dynamic.Branch) outer.getDynamicNode());
		assertTrue(e.resolve(outer, false));
		assertEquals(Arrays.asList("PlatformLanguage"), e.reported());
		// The message is prefixed with the inner platform's dotted path.
		assertTrue(e.log.get(0).startsWith("outer.sub: "));
	}
}
