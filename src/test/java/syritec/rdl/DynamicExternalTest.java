/*
 * Checks that externals call the plugins named through the Config in Descriptions while a map is
 * resolved. A front end inside a unit is checked and completed, a back end in a platform is only
 * checked, and one whose !filter names a different language is skipped. Names the Config cannot
 * load are reported. RecordingPlugin's list of calls, in order, is compared whole. A second test
 * checks that a language filter in a platform with no language is reported once, by the platform.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;

import java.util.Arrays;

import org.junit.Test;

import syritec.util.Pair;

public class DynamicExternalTest {
	/**
	 * An external for the plug plugin with a hidden !filter parameter set to the given language.
	 */
	private static Dynamic_External filtered(String language) {
		Dynamic_External retVal = external("plug");
		new Parameter_Value("!filter", (Terminal.Branch) retVal.getTerminalNode(), LOC, null, new Value(language, LOC));
		return retVal;
	}

	@Test
	public void externalsDriveTheirPluginsFoundThroughTheConfig() {
		Descriptions d = new Descriptions();
		// Built on its own with argument_0 set to 5, then copied into unit X as e; the recorded
		// calls show that argument as 5.
		Dynamic_External front = new Dynamic_External(null, (Dynamic.Branch) null, LOC, null, literal("plug"), false);
		front.addParameterConnections(Arrays.asList(new Pair<String, Parameter>("argument_0", integer(5))));
		Dynamic_Unit unitDef = new Dynamic_Unit("X", d.ns, null, LOC, null);
		front.copy("e", (Dynamic.Branch) unitDef.getDynamicNode(), false, LOC, (Indirect.Branch) front.getIndirectNode(), true);
		// g filters on lang, the platform's language plugin, while k filters on other, which
		// matches nothing.
		Dynamic_Platform boardDef = d.platformDef("Board", decl(d.lang, name("language")), decl(unitDef, name("u")),
				decl(filtered("lang"), name("g")), decl(filtered("other"), name("k")));

		Dynamic_Map map = new Dynamic_Map("m", null, null, LOC, null);
		Dynamic.Branch node = (Dynamic.Branch) map.getDynamicNode();
		Dynamic board = boardDef.copy("board", node, false, LOC, (Indirect.Branch) boardDef.getIndirectNode(), true);
		Dynamic unit = unitDef.copy("x", node, false, LOC, (Indirect.Branch) unitDef.getIndirectNode(), true);
		// f names a plugin that has no entry in the Config, and h a class that is not a plugin.
		new Dynamic_External("f", node, LOC, null, literal("nosuch"), false);
		new Dynamic_External("h", node, LOC, null, literal("notaplugin"), false);
		// Maps unit x onto the platform's u, which makes that u x's proxy.
		new Dynamic_MapEntry(node, id("x"), id("board", "u"), LOC, null);

		assertFalse(d.resolve(map, true));
		// a plugin of the wrong category is reported by the Config on each look-up
		assertEquals(Arrays.asList("PluginNotFound", "PluginWrongCategory", "PluginNotFound"), d.reported().subList(0, 3));
		assertTrue(d.log.get(0).contains("nosuch"));
		assertTrue(((Dynamic_External) get(board, "g")).isBackEnd());
		assertTrue(((Dynamic_External) get(unit, "e")).isFrontEnd());
		// the back end in the platform exists only; the front end is completed too; k is filtered out
		assertEquals(Arrays.asList("exist language", "exist e 5", "exist g", "exist e 5", "complete e 5", "typeMatch"),
				RecordingPlugin.calls);
		assertSame(get(board, "u"), ((Dynamic_Unit) unit).getProxy());
		// e has one argument, g none
		assertFalse(get(unit, "e").unify(get(board, "g"), new ResolveTable(d, null, true)));
		assertEquals("unify", RecordingPlugin.calls.get(6));
		assertFalse(get(unit, "e").typeMatch(get(board, "g")));
	}

	@Test
	public void aLanguageFilterInAPlatformWithoutALanguageIsReportedByThePlatform() {
		Descriptions d = new Descriptions();
		Dynamic_Platform nolang = platform("nolang", null, decl(filtered("lang"), name("t")));

		// The return value is not checked; only the single report matters.
		d.resolve(nolang, false);
		assertEquals(Arrays.asList("PlatformLanguage"), d.reported());
	}
}
