/*
 * Builds a board platform with units, a nested platform, a two-slot unit array and an external
 * pin. It maps copies of these onto the board through map entries. Each valid entry makes the
 * board's object the source's proxy, or hands the pin the message port. Each bad entry, whether an
 * unusable source or destination, a repeat, an index error or a type clash, is reported. The map
 * takes the board as its platform.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;

import java.util.Arrays;

import org.junit.Test;

public class DynamicMapTest {
	@Test
	public void mapEntriesPutProxiesInTheDestinationsPlace() {
		Descriptions d = new Descriptions();
		Dynamic_Unit unitDef = new Dynamic_Unit("U", d.ns, null, LOC, null);
		// U gets a message array din, which is mapped onto the board's pin below.
		new Message_Array("din", (Dynamic.Branch) unitDef.getDynamicNode(), false, LOC, null, true, false, integer(1), value(new Value((Port) integer(1), LOC)));
		Dynamic_Unit otherDef = new Dynamic_Unit("V", d.ns, null, LOC, null);
		Dynamic_Platform leafDef = d.platformDef("Leaf", decl(d.wire, name("t")), decl(d.lang, name("language")));
		// its connection must not keep two copies of it from matching
		Dynamic_Platform midDef = d.platformDef("Mid", decl(d.lang, name("language")), decl(d.wire, name("t")),
				decl(leafDef, name("s")), decl(link(), field("D"), Arrays.asList(id("t"), id("s", "t"))));
		// The board holds units u and w, a two-slot U array slots, the Mid platform as cpu, and an
		// external pin pinA.
		Dynamic_Platform boardDef = d.platformDef("Board", decl(d.lang, name("language")),
				decl(unitDef, name("u"), name("w"), field("slots", integer(2))), decl(midDef, name("cpu")), decl(external("plug"), name("pinA")));

		Dynamic_Map map = new Dynamic_Map("m", null, null, LOC, null);
		Dynamic.Branch node = (Dynamic.Branch) map.getDynamicNode();
		Dynamic board = boardDef.copy("board", node, false, LOC, (Indirect.Branch) boardDef.getIndirectNode(), true);
		Dynamic app = unitDef.copy("app", node, false, LOC, (Indirect.Branch) unitDef.getIndirectNode(), true);
		otherDef.copy("other", node, false, LOC, (Indirect.Branch) otherDef.getIndirectNode(), true);
		// apps is an array of two U units, mapped element by element with index names.
		new Dynamic_Array("apps", node, LOC, null, integer(2), unitDef);
		Dynamic cpu = midDef.copy("cpu", node, false, LOC, (Indirect.Branch) midDef.getIndirectNode(), true);
		new Dynamic_MapEntry(node, id("app"), id("board", "u"), LOC, null);
		new Dynamic_MapEntry(node, id("app", "din"), id("board", "pinA"), LOC, null);
		// a message field has no port actual: it is no map source
		new Dynamic_MapEntry(node, id("app", "din", "(0)"), id("board", "pinA"), LOC, null);
		// The same cpu entry is given again further down.
		new Dynamic_MapEntry(node, id("cpu"), id("board", "cpu"), LOC, null);
		// This entry pairs each apps element with the slot of the same index, as the final loop
		// checks; the later apps entry uses a different index name on the destination side.
		new Dynamic_MapEntry(node, id("apps", "[index#0]"), id("board", "slots", "[index#0]"), LOC, null);
		new Dynamic_MapEntry(node, id("cpu"), id("board", "cpu"), LOC, null);
		new Dynamic_MapEntry(node, id("apps", "[index#0]"), id("board", "slots", "[index#1]"), LOC, null);
		// other is a V while w is a U, and language is an external, so neither of the last two
		// entries can map.
		new Dynamic_MapEntry(node, id("other"), id("board", "w"), LOC, null);
		new Dynamic_MapEntry(node, id("board", "language"), id("board", "w"), LOC, null);

		assertFalse(d.resolve(map, true));
		assertEquals(Arrays.asList("BadMapSource", "BadMapDestination", "MapDuplicate", "ArrayConnNumIndex", "MapTypeFail", "BadMapSource",
				"BadMapDestination"), d.reported());
		// Despite the errors, the map takes the board as its platform.
		assertSame(board, map.getPlatform());

		Dynamic_Unit proxy = (Dynamic_Unit) get(board, "u");
		assertSame(proxy, ((Dynamic_Unit) app).getProxy());
		// The pin's actual lists the app's din port as its only port.
		assertEquals(Arrays.asList(get(app, "din")), ((AbstractTerminal.DefaultActual) ((Terminal) get(board, "pinA")).getTerminalActual()).getPorts());
		Dynamic_Platform cpuProxy = (Dynamic_Platform) get(board, "cpu");
		assertSame(cpuProxy, ((Dynamic_Platform) cpu).getProxy());
		// Each apps element's proxy is the board slot with the same index.
		for (String index : new String[] { "[0]", "[1]" })
			assertSame(get(board, "slots", index), ((Dynamic_Unit) get(map, "apps", index)).getProxy());
	}
}
