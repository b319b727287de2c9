package syritec.rdl;

import static org.junit.Assert.*;

import org.junit.Test;

public class StaticIdentifierTest {
	@Test
	public void definitionsArePlacedAndFoundByPath() {
		// The root namespace, with an empty name.
		Static.Branch root = (Static.Branch) new Static_Namespace("", null, null, null).getStaticNode();
		Terminal_Struct s = new Terminal_Struct("S", (Static.Branch) null, false, 1, Descriptions.LOC, null);
		Terminal_Struct t = new Terminal_Struct("T", (Static.Branch) null, false, 1, Descriptions.LOC, null);

		// set() creates the missing namespaces a and a::b, then only places T
		assertTrue(new StaticIdentifier(root, "a::b::S", null).set(s.getStaticNode()));
		// a::b already exists from the call above, so set returns false.
		assertFalse(new StaticIdentifier(root, "a::b::T", null).set(t.getStaticNode()));
		Static.Branch b = (Static.Branch) ((Static.Branch) root.get("a")).get("b");
		assertTrue(b.getStatic() instanceof Static_Namespace);
		assertSame(b, s.getStaticNode().getParent());

		StaticIdentifier id = new StaticIdentifier(root, "a::b::S", null);
		assertSame(s, id.get().getStatic());
		// toString is absolute with a leading "::"; simpleString leaves it out.
		assertEquals("::a::b::S", id.toString());
		assertEquals("a::b::S", id.simpleString("::"));
		assertEquals("::a::b::T", new StaticIdentifier(b, t.getStaticNode(), null).toString());
		assertEquals("::a::b::T", t.getStaticNode().getLocation().toString());

		// a leading "::" starts from the root, a count climbs from the base
		assertSame(t.getStaticNode(), new StaticIdentifier(b, "::a::b::T", null).get());
		// "::1" climbs one level from b to a, and then b::S is found.
		assertSame(s.getStaticNode(), new StaticIdentifier(b, "::1::b::S", null).get());
		// toString keeps the path as written, under b's path.
		assertEquals("::a::b::1::b::S", new StaticIdentifier(b, "::1::b::S", null).toString());

		// a name that is not there, or a path through a definition, finds nothing
		assertNull(new StaticIdentifier(root, "a::S", null).get());
		assertNull(new StaticIdentifier(root, "a::b::S::x", null).get());
	}
}
