/*
 * Checks the ResolveTable that drives elaboration. The first test goes through d.resolve, with
 * links declared before the platforms they reach. The second builds a table by hand and schedules
 * triggers on identifiers for the Proxy, Exists and Complete stages. It fires them through exists,
 * newChild and resolveComplete, and ends with finish, which reports what stays unresolved and runs
 * the late finishers after that.
 */
package syritec.rdl;

import static org.junit.Assert.*;
import static syritec.rdl.Descriptions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.UnresolvedMessageClass;

public class ResolveTableTest {
	@Test
	public void elaborationFiresTriggersOutOfOrderAndReportsWhatStaysUnresolved() {
		Descriptions d = new Descriptions();
		d.platformDef("Leaf", decl(d.wire, name("t")), decl(d.lang, name("language")));
		// The link's connections come first; a, b and c get their terminals only when resolved.
		Dynamic_Platform top = platform("top", null,
				decl(d.lang, name("language")),
				decl(link(), field("L"), Arrays.asList(id("a", "t"), id("b", "t"))),
				decl(new Dynamic_PlatformIndirect(null, null, LOC, null, d.named("Leaf")), name("a"), name("b"),
						field("c"), Arrays.asList(conn(null, id("M")), null, conn(null, id("L")))),
				decl(link(), field("M")));

		// c's connection list gives its first terminal to M, leaves the second empty and gives a
		// third to L, and that third position is the one reported.
		assertFalse(d.resolve(top, false));
		// c has two terminals (t and language): a third is reported with a readable name
		assertEquals(Arrays.asList("InvalidTerminalPosition"), d.reported());
		assertTrue(d.log.get(0), d.log.get(0).endsWith("InvalidTerminalPosition top.c, 3"));

		Dynamic_Link link = (Dynamic_Link) get(top, "L");
		// L's terminal group holds a.t and b.t in the order of its connections, although a and b
		// got their terminals only after L was read.
		assertEquals(Arrays.asList(get(top, "a", "t"), get(top, "b", "t")), new Vector<Terminal>(link.getTerminalGroup()));
		assertSame(end2End(get(top, "a", "t")), end2End(get(top, "b", "t")));
		// c's first terminal is found by its position
		assertEquals(Arrays.asList(get(top, "c", "t")), new Vector<Terminal>(((Dynamic_Link) get(top, "M")).getTerminalGroup()));
	}

	@Test
	public void triggersFireByStageChildrenRerunKilledOnesAreDropped() {
		Descriptions d = new Descriptions();
		Properties plugins = new Properties();
		plugins.setProperty("lang", RecordingPlugin.class.getName());
		// lang maps to RecordingPlugin and text to String, which is not a plugin. getPlugin
		// returns null for text as for the unknown key none, and finish reports
		// PluginWrongCategory first.
		plugins.setProperty("text", String.class.getName());
		ResolveTable table = new ResolveTable(d, new Config(plugins), false);
		Dynamic_Platform top = platform("top", null);
		Dynamic_Platform sub = platform("sub", (Dynamic.Branch) top.getDynamicNode());
		Dynamic_Unit unit = new Dynamic_Unit("u", (Dynamic.Branch) top.getDynamicNode(), null, LOC, null);
		Dynamic_Link onProxy = link(), onExists = link(), onComplete = link(), killed = link(), waiting = link();
		Set<String> marks = new HashSet<String>();

		DynamicIdentifier subID = new DynamicIdentifier((DynamicIdentifier) sub.getDynamicNode().getLocation());
		assertNull(table.schedule(subID, onProxy, marks, ResolveTable.Stage.Proxy, true, true));
		assertNull(table.schedule(subID, onComplete, marks, ResolveTable.Stage.Complete, true, true));
		// For sub, schedule returns null at the Proxy and Complete stages but returns sub itself
		// at Exists. The repeated Exists call with its last flag false is followed by exists(sub)
		// resolving onExists.
		assertSame(sub, table.schedule(subID, onExists, marks, ResolveTable.Stage.Exists, true, true));
		table.schedule(subID, onExists, marks, ResolveTable.Stage.Exists, true, false);
		DynamicIdentifier nope = new DynamicIdentifier(top.getDynamicNode(), 0, null), port = new DynamicIdentifier(unit.getDynamicNode(), 0, null);
		nope.add("nope");
		// port#1 is a positional key under the unit, and nothing fills it. waiting therefore stays
		// unresolved, and finish reports the key as position 2 followed by .x.
		port.addAll(Arrays.asList("port#1", "x"));
		// killed waits on nope, a child that top does not have; kill removes it before top
		// completes, so it never fires.
		table.schedule(nope, killed, marks, ResolveTable.Stage.Complete, true, true);
		table.schedule(port, waiting, marks, ResolveTable.Stage.Exists, true, true);
		// a parameter child has no position, as positional keys are never given to parameters
		DynamicIdentifier first = new DynamicIdentifier(new Dynamic_PlatformIndirect("pi", null, LOC, null, null).getDynamicNode(), 0, null);
		first.add("terminal#0");
		assertNull(first.get());

		table.exists(sub);
		assertTrue(onExists.isResolved());
		// exists fires only the trigger scheduled for the Exists stage, and the Proxy and Complete
		// ones keep waiting.
		assertFalse(onProxy.isResolved() || onComplete.isResolved());

		// sub waits for its unresolved parent, and is resolved again when top completes
		assertFalse(table.newChild(top));
		assertTrue(table.newChild(sub));
		table.kill(killed);
		// resolveComplete on top is what fires onProxy and onComplete, while killed and waiting
		// stay unresolved.
		top.resolveComplete(table, marks, true);
		assertTrue(sub.isResolved() && onProxy.isResolved() && onComplete.isResolved());
		assertFalse(killed.isResolved() || waiting.isResolved());

		assertTrue(table.getPlugin("lang") instanceof RecordingPlugin);
		assertNull(table.getPlugin("text"));
		assertNull(table.getPlugin("none"));

		final Vector<String> order = new Vector<String>();
		// The late finisher receives the table, records the reports made so far, logs one more
		// message and returns false.
		table.addLateFinish(t -> {
			order.addAll(d.reported());
			t.log(new DefaultMessage(LOC, new UnresolvedMessageClass("Late")));
			return false;
		});
		assertFalse(table.finish());
		// the killed trigger is gone; the positional port key is made readable; the late finish runs last
		assertEquals(Arrays.asList("PluginWrongCategory", "InvalidPortPositionSub"), order);
		// finish returned false, and the log holds 3 entries: PluginWrongCategory,
		// InvalidPortPositionSub and the late message.
		assertEquals(3, d.log.size());
		assertTrue(d.log.get(1), d.log.get(1).endsWith("InvalidPortPositionSub top.u, 2, .x"));
	}
}
