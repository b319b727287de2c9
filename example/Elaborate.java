/*
 * The library's one short example.  It builds the description a parser would
 * hand over -- a platform with a language external, two child platforms each
 * holding a terminal, and a link connecting those terminals -- resolves it from
 * the start, and prints what was reported, the start's answer and which
 * terminals ended up connected.
 */

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import syritec.config.Config;
import syritec.error.FileRange;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Message;
import syritec.rdl.Dynamic;
import syritec.rdl.DynamicIdentifier;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Dynamic_Link;
import syritec.rdl.Dynamic_Platform;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Plugin;
import syritec.rdl.ResolveTable;
import syritec.rdl.Static;
import syritec.rdl.Static_Namespace;
import syritec.rdl.Terminal;
import syritec.rdl.Value;
import syritec.util.Pair;
import syritec.util.Triple;

public class Elaborate {
	static final FileRange WHERE = new FileRange("example.rdl", 1, 1, 1, 1);

	/** The example's own plugin: it accepts its externals and says what it is asked. */
	public static class EchoPlugin implements Plugin {
		public boolean typeMatch(Parameter_Value[] left, Location leftLocation, Parameter_Value[] right, Location rightLocation) {
			return left.length == right.length;
		}

		public Boolean unify(Parameter_Value[] left, Location leftLocation, Parameter_Value[] right, Location rightLocation,
				ResolveTable resolveTable) {
			return left.length == right.length;
		}

		public void resolveExist(Dynamic_External external, Parameter_Value[] arguments, ResolveTable resolveTable, Location location) {
			System.out.println("plugin: " + external.getDynamicNode().getLocation() + " exists");
		}

		public boolean[] getCompleteMask() {
			return new boolean[] { true };
		}

		public void resolveComplete(Dynamic_External external, Parameter_Value[] arguments, ResolveTable resolveTable,
				Handler handler, Location location) {
			System.out.println("plugin: " + external.getDynamicNode().getLocation() + " is complete");
		}
	}

	static Dynamic_External external(String plugin) {
		Parameter_Value root = new Parameter_Value(null, (Dynamic.Branch) null, WHERE, null, new Value(plugin, WHERE));
		return new Dynamic_External(null, (Terminal.Branch) null, WHERE, null, root);
	}

	static Pair<String, Location> name(String name) {
		return new Pair<String, Location>(name, WHERE);
	}

	static DynamicIdentifier id(String... names) {
		DynamicIdentifier retVal = new DynamicIdentifier(WHERE);
		retVal.addAll(Arrays.asList(names));
		return retVal;
	}

	public static void main(String[] args) {
		Static.Branch namespace = (Static.Branch) new Static_Namespace("", null, null, null).getStaticNode();

		// platform Node { language lang; wire t; }
		Dynamic_Platform node = new Dynamic_Platform("Node", namespace, null, WHERE, null);
		node.addDeclarationList(Arrays.asList(
				Arrays.asList(external("lang"), name("language")),
				Arrays.asList(external("wire"), name("t"))));

		// platform top { language lang; Node left, right; link l(left.t, right.t); }
		Dynamic_Platform top = new Dynamic_Platform("top", (Dynamic.Branch) null, null, WHERE, null);
		top.addDeclarationList(Arrays.asList(
				Arrays.asList(external("lang"), name("language")),
				Arrays.asList(node, name("left"), name("right")),
				Arrays.asList(new Dynamic_Link(null, null, WHERE, null),
						new Triple<String, Location, List<Object>>("l", WHERE, null),
						Arrays.asList(id("left", "t"), id("right", "t")))));

		Handler printer = new Handler() {
			public void log(Message message) {
				System.out.println("reported: " + message);
			}

			public void log(Collection<? extends Message> messages) {
				for (Message message : messages)
					log(message);
			}
		};
		Properties plugins = new Properties();
		plugins.setProperty("lang", EchoPlugin.class.getName());
		plugins.setProperty("wire", EchoPlugin.class.getName());

		boolean resolved = top.resolve(printer, new Config(plugins), false);
		System.out.println("resolved: " + resolved);

		Dynamic_Link link = (Dynamic_Link) ((Dynamic.Branch) top.getDynamicNode()).get("l").getDynamic();
		for (Terminal terminal : link.getTerminalGroup())
			System.out.println("connected by l: " + terminal.getDynamicNode().getLocation());
	}
}
