/*
 * Tests named trees: moving and renaming nodes, finding nodes through path identifiers, locking,
 * and keeping a branch's child list in order. A Recorder listener logs each move, rename, addition
 * and removal as a string, so the first test can check which events a move and a rename raise.
 * Identifiers are built either between two nodes or from a base and a "/" path. They are then
 * rebased onto the root, resolved partway, or used to place a node.
 */
package syritec.tree;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import syritec.tree.TestTree.TBranch;
import syritec.tree.TestTree.TDir;
import syritec.tree.TestTree.TLeaf;
import syritec.tree.TestTree.TNode;

public class TreeTest {

    private static class Recorder implements Listener< String , TNode , TBranch > {
        final List< String > events = new ArrayList< String >();

        public void setParent(TBranch oldParent, TNode node, TBranch newParent) {
            // A null parent is logged as "-", so a move from or to no parent stays readable.
            events.add("move " + node.getName() + " " + name(oldParent) + ">" + name(newParent));
        }

        public void setName(String oldName, TNode node, String newName) {
            events.add("rename " + oldName + ">" + newName);
        }

        public void addChild(TBranch branch, TNode child) {
            events.add("add " + name(child));
        }

        public void removeChild(TBranch branch, TNode child) {
            events.add("remove " + name(child));
        }

        private static String name(TNode node) {
            return node == null ? "-" : node.getName();
        }
    }

    @Test
    public void namedTreeMovesRenamesAndFindsPaths() {
        TDir root = new TDir("root", null);
        TDir a = new TDir("a", root);
        TDir b = new TDir("b", a);
        TLeaf x = new TLeaf("x", b);
        TLeaf y = new TLeaf("y", root);

        Recorder heard = new Recorder();
        // Listeners sit on both x and root, and the events of both go into one list.
        x.addListener(heard);
        root.addListener(heard);

        // move and rename keep the node in the tree, found under its new place and name
        x.setParent(root);
        assertSame(root, x.getParent());
        assertNull(b.get("x"));
        x.setName("z");
        assertSame(x, root.get("z"));
        assertNull(root.get("x"));
        assertSame(root, x.getParent());
        b.setName("c");
        assertSame(b, a.get("c"));
        assertSame(a, b.getParent());
        // containsAll ignores order and extra events, so only the presence of these five is
        // checked.
        assertTrue(heard.events.toString(), heard.events.containsAll(
                List.of("move x b>root", "add x", "rename x>z", "remove x", "add z")));
        // no child was replaced: no removal of all the children is heard
        assertFalse(heard.events.toString(), heard.events.contains("remove -"));
        // The list runs from the root down to b itself.
        assertEquals(List.of(root, a, b), b.getRootList());
        assertTrue(b.isAncestor(a) && !a.isAncestor(b));

        // paths between nodes, and nodes found from a base and a path
        AbstractIdentifier< String , TNode , TBranch > path =
                new AbstractIdentifier< String , TNode , TBranch >(b, y, TBranch.class, TNode.class);
        assertEquals(2, path.getParentCount());
        assertEquals(List.of("y"), path);
        assertSame(y, path.get());
        // From y, ".." reaches root, then a, then c, which is b after its rename.
        assertSame(b, TestTree.id(y, "../a/c").get());
        AbstractIdentifier< String , TNode , TBranch > fromRoot =
                new AbstractIdentifier< String , TNode , TBranch >(y, -5, TBranch.class, TNode.class);
        fromRoot.addAll(List.of("a", "c"));
        assertSame(b, fromRoot.get());
        assertNull(TestTree.id(root, "a/nothing").get());
        AbstractIdentifier< String , TNode , TBranch > missing = TestTree.id(root, "a/nothing");
        // A path that cannot be followed leaves both the base and the names unchanged.
        assertFalse(missing.resolve(2));
        assertSame(root, missing.getBase());
        assertEquals(List.of("a", "nothing"), missing);

        // set() places the given node at the path, leaving the base where it is
        assertFalse(TestTree.id(root, "a/c/y").set(y));
        assertSame(b, y.getParent());
        assertSame(a, b.getParent());
        // With no branch named "missing" an UnsupportedOperationException is thrown, and y keeps
        // its parent.
        try {
            TestTree.id(root, "missing/y").set(y);
            fail("set() has no branch to create");
        } catch(UnsupportedOperationException e) {
            assertSame(b, y.getParent());
        }

        AbstractIdentifier< String , TNode , TBranch > rel = TestTree.id(b, "y");
        // Rebasing onto the root puts b's own path, "a" and "c", in front of "y".
        rel.rootBase();
        assertSame(root, rel.getBase());
        assertEquals(List.of("a", "c", "y"), rel);
        // A prefix needs the same base as well as the same leading names: id(a, "c") names the
        // same branch yet is not a prefix.
        assertTrue(rel.isPrefix(TestTree.id(root, "a/c")));
        assertFalse(rel.isPrefix(TestTree.id(root, "a/y")));
        assertFalse(rel.isPrefix(TestTree.id(a, "c")));
        // Resolving two names moves the base down to b, and y remains reachable from it.
        assertTrue(rel.resolve(2));
        assertSame(b, rel.getBase());
        assertSame(y, rel.get());
        // parent steps are climbed before the names are moved in front
        AbstractIdentifier< String , TNode , TBranch > up = TestTree.id(y, "../y");
        up.rootBase();
        fromRoot.rootBase();
        assertSame(y, up.get());
        assertSame(b, fromRoot.get());

        // a locked tree refuses renames, everywhere below the lock
        root.lockTree();
        // The lock is set on root, yet renaming y two levels down is refused, and y keeps its old
        // name.
        try {
            y.setName("w");
            fail("renamed in a locked tree");
        } catch(TreeLockedException e) {
            assertSame(y, b.get("y"));
        }
    }

    @Test
    public void branchKeepsChildrenInOrderAndReparentsThem() {
        TDir root = new TDir("root", null);
        TLeaf p = new TLeaf("p", root);
        TLeaf q = new TLeaf("q", root);
        TLeaf r = new TLeaf("r", root);

        // a replaced child leaves the tree, its replacement takes its position
        TLeaf q2 = new TLeaf("q2", null);
        // get(1) returns the position entry, and setting its value detaches q while attaching q2
        // at the same index.
        root.get(1).setValue(q2);
        assertNull(q.getParent());
        assertSame(root, q2.getParent());
        assertSame(q2, root.get(1).getValue());

        // Removal by name detaches p and shifts r down to index 1.
        root.remove("p");
        assertNull(p.getParent());
        assertSame(r, root.get(1).getValue());
        // Clearing detaches the remaining children, so root ends with neither children nor a
        // parent.
        root.clear();
        assertNull(r.getParent());
        assertTrue(root.isLeaf() && root.isRoot() && !root.isInternal());
    }
}
