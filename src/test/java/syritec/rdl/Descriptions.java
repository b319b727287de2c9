/*
 * Shared fixture for the rdl tests. Each instance is a Handler that records message text, holds a
 * root namespace and externals for the plugins lang and wire. It resolves a tree with a Config
 * that maps plugin names to RecordingPlugin. Static helpers build parameters, externals, links,
 * identifiers and the declaration lists that addDeclarationList takes, all at LOC, and get walks a
 * path of names to an object. A new instance clears RecordingPlugin's recorded calls, so each test
 * creates one before building anything.
 */
package syritec.rdl;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import syritec.config.Config;
import syritec.error.FileRange;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Message;
import syritec.util.Pair;
import syritec.util.Triple;

/**
 * Builds descriptions as the parser does, and resolves them from the start
 * into a handler that keeps what is reported.
 */
class Descriptions implements Handler {
	/**
	 * The single source range given to every object built here.
	 */
	static final FileRange LOC = new FileRange("test.rdl", 1, 1, 1, 9);

	final List<String> log = new Vector<String>();
	final Static.Branch ns = (Static.Branch) new Static_Namespace("", null, null, null).getStaticNode();
	/**
	 * Each instance builds these once, so declarations that use d.lang or d.wire share one
	 * external object as their type.
	 */
	final Dynamic_External lang = external("lang"), wire = external("wire");

	Descriptions() {
		// RecordingPlugin keeps its calls in a static list, so it is cleared to start each test
		// empty.
		RecordingPlugin.calls.clear();
	}

	public void log(Message message) {
		log.add(message.toString());
	}

	public void log(java.util.Collection<? extends Message> messages) {
		for (Message message : messages)
			log(message);
	}

	boolean resolve(Dynamic dynamic, boolean map) {
		// The Config maps plugin names to class names: lang and plug load RecordingPlugin, while
		// notaplugin names String, a class that is not a plugin.
		Properties plugins = new Properties();
		plugins.setProperty("lang", RecordingPlugin.class.getName());
		plugins.setProperty("plug", RecordingPlugin.class.getName());
		plugins.setProperty("notaplugin", String.class.getName());
		return dynamic.resolve(this, new Config(plugins), map);
	}

	/** The message classes reported, in order. */
	List<String> reported() {
		List<String> retVal = new Vector<String>();
		// The text after the first ': ' up to the next space is taken, so "outer.sub:
		// PlatformLanguage ..." gives PlatformLanguage. With no ': ', indexOf gives -1 and the
		// substring starts at index 1.
		for (String message : log)
			retVal.add(message.substring(message.indexOf(": ") + 2).split(" ")[0]);
		return retVal;
	}

	static Parameter_Value value(Value value) {
		// An unnamed parameter with no parent.
		return new Parameter_Value(null, (Dynamic.Branch) null, LOC, null, value);
	}

	static Parameter_Value literal(String literal) {
		return value(new Value(literal, LOC));
	}

	static Parameter_Value integer(int integer) {
		return value(new Value(integer, LOC));
	}

	Parameter_Value named(String definition) {
		// A value naming a definition in ns.
		return value(new Value(new StaticIdentifier(ns, definition, LOC), LOC));
	}

	/** An external type whose instances in a platform are its leaf terminals. */
	static Dynamic_External external(String plugin) {
		return new Dynamic_External(null, (Terminal.Branch) null, LOC, null, literal(plugin));
	}

	static Dynamic_Link link() {
		return new Dynamic_Link(null, null, LOC, null);
	}

	static DynamicIdentifier id(String... names) {
		// Copies LOC into a new range and takes the names in path order.
		DynamicIdentifier retVal = new DynamicIdentifier(new FileRange(LOC));
		retVal.addAll(Arrays.asList(names));
		return retVal;
	}

	static Pair<String, Location> name(String name) {
		return new Pair<String, Location>(name, LOC);
	}

	static Triple<String, Location, List<Parameter>> field(String name, Parameter... bounds) {
		// No bounds give null, not an empty list.
		return new Triple<String, Location, List<Parameter>>(name, LOC, bounds.length == 0 ? null : Arrays.asList(bounds));
	}

	static Pair<DynamicIdentifier, DynamicIdentifier> conn(DynamicIdentifier terminal, DynamicIdentifier link) {
		return new Pair<DynamicIdentifier, DynamicIdentifier>(terminal, link);
	}

	/**
	 * A declaration list is a type followed by names or fields and, for a link, a list of
	 * identifiers to connect.
	 */
	static List<Object> decl(Object... elements) {
		return Arrays.asList(elements);
	}

	static Dynamic_Platform platform(String name, Dynamic.Branch parent, List<?>... declarations) {
		Dynamic_Platform retVal = new Dynamic_Platform(name, parent, null, LOC, null);
		retVal.addDeclarationList(Arrays.asList(declarations));
		return retVal;
	}

	Dynamic_Platform platformDef(String name, List<?>... declarations) {
		// Placed in ns, so it can serve as a definition to copy.
		Dynamic_Platform retVal = new Dynamic_Platform(name, ns, null, LOC, null);
		retVal.addDeclarationList(Arrays.asList(declarations));
		return retVal;
	}

	/** The object at a path of names below a node. */
	static Dynamic get(Dynamic dynamic, String... names) {
		Dynamic.Node node = dynamic.getDynamicNode();
		// Every name but the last must lead to a branch, or the cast fails.
		for (String name : names)
			node = ((Dynamic.Branch) node).get(name);
		return node.getDynamic();
	}

	static End2EndLink end2End(Dynamic terminal) {
		// Assumes the terminal's actual is the default kind.
		return ((AbstractTerminal.DefaultActual) ((Terminal) terminal).getTerminalActual()).getEnd2EndLink();
	}
}
