/*
 * Tests depth-first traversal by having a Recorder visitor log each callback as a string and
 * comparing the log with the expected order. The tree is root holding branch a (leaves x and y),
 * leaf b and branch c (leaf z). It is walked by the Default or the Buffered traverser, and
 * sometimes through a ChildSorter that reorders each branch's children by group before passing the
 * calls on to the recorder. The names in stopAt and skipAt choose which callback answers Stop or
 * SkipChildren, and the tests check what is then left out.
 */
package syritec.tree;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import syritec.tree.DFS.NextAction;
import syritec.tree.TestTree.TBranch;
import syritec.tree.TestTree.TDir;
import syritec.tree.TestTree.TLeaf;
import syritec.tree.TestTree.TNode;

public class DFSTest {

    /** Records each call, and answers with the action set for a node. */
    private static class Recorder implements DFS.Visitor< String , TNode , TBranch , TLeaf > {
        final List< String > calls = new ArrayList< String >();
        /**
         * Name of the node whose callback answers Stop; null means no callback does.
         */
        String stopAt = null;
        /**
         * Name of the node whose callback answers SkipChildren; null means no callback does.
         */
        String skipAt = null;

        /**
         * Stop is checked first, so a name set in both fields stops the walk. A null node answers
         * Continue.
         */
        private NextAction answer(TNode node) {
            String name = node == null ? null : node.getName();
            if(name != null && name.equals(stopAt)) {
                return NextAction.Stop;
            }
            return name != null && name.equals(skipAt) ? NextAction.SkipChildren : NextAction.Continue;
        }

        public NextAction PreVisit(TBranch branch, TNode firstChild) {
            calls.add("pre " + branch.getName());
            return answer(branch);
        }

        /**
         * The answer is taken from nextChild, so a stop or skip set on a child already acts at the
         * step into it: with stopAt "y" the walk ends at "x|y", before y is visited.
         */
        public NextAction InterVisit(TNode prevChild, TBranch branch, TNode nextChild) {
            calls.add(prevChild.getName() + "|" + nextChild.getName());
            return answer(nextChild);
        }

        public NextAction Visit(TLeaf leaf) {
            calls.add(leaf.getName());
            return answer(leaf);
        }

        /**
         * Always answers Continue, so leaving a branch never ends the walk.
         */
        public NextAction PostVisit(TBranch branch, TNode lastChild) {
            calls.add("post " + branch.getName());
            return NextAction.Continue;
        }

        public void Start(TNode root) {
            calls.add("start");
        }

        public void Finish(TNode root, NextAction lastAction) {
            calls.add("finish " + lastAction);
        }
    }

    /**
     * Each child names its parent in its constructor, and the expected logs show children kept in
     * creation order: a, b, then c.
     */
    private static TDir tree() {
        TDir root = new TDir("root", null);
        TDir a = new TDir("a", root);
        new TLeaf("x", a);
        new TLeaf("y", a);
        new TLeaf("b", root);
        new TLeaf("z", new TDir("c", root));
        return root;
    }

    /**
     * The recorder and the visitor are passed separately so that the visitor can be a ChildSorter
     * wrapping the recorder. The result is always the recorder's log.
     */
    private static List< String > walk(boolean buffered, Recorder recorder,
            DFS.Visitor< String , TNode , TBranch , TLeaf > visitor) {
        TDir root = tree();
        DFS< String , TNode , TBranch , TLeaf > dfs = buffered
                ? new DFS.Buffered< String , TNode , TBranch , TLeaf >(root, TBranch.class, TLeaf.class, false)
                : new DFS.Default< String , TNode , TBranch , TLeaf >(root, TBranch.class, TLeaf.class, false);
        dfs.Traverse(visitor);
        return recorder.calls;
    }

    /** Walks from root through a ChildSorter whose groups 0 to 2 go by name, 0 where none is given. */
    private static List< String > sortedWalk(TNode root, Map< String , Integer > groups, String skipAt) {
        Recorder recorder = new Recorder();
        recorder.skipAt = skipAt;
        DFS.ChildSorter< String , TNode , TBranch , TLeaf > sorter = new DFS.ChildSorter< String , TNode , TBranch , TLeaf >(
                new DFS.ChildSorter.SortMap< String , TNode , TBranch >() {
                    public Integer get(TNode node) { return groups.getOrDefault(node.getName(), 0); }
                    public Collection< Integer > values() { return List.of(0, 1, 2); }
                }, TNode.class, TBranch.class, TLeaf.class);
        new DFS.Default< String , TNode , TBranch , TLeaf >(root, TBranch.class, TLeaf.class, false)
                .Traverse(sorter.Traverse(recorder));
        return recorder.calls;
    }

    @Test
    public void visitsInTreeOrderAndStopsOrSkips() {
        // Every expected log is checked against both traversers, so Default and Buffered must give
        // the same callbacks.
        for(boolean buffered : new boolean[] { false, true }) {
            Recorder all = new Recorder();
            assertEquals(List.of("start", "pre root", "pre a", "x", "x|y", "y", "post a", "a|b", "b",
                    "b|c", "pre c", "z", "post c", "post root", "finish Continue"), walk(buffered, all, all));

            // PreVisit of a answers SkipChildren, so x, y and "x|y" are left out, but "post a" is
            // still logged.
            Recorder skip = new Recorder();
            skip.skipAt = "a";
            assertEquals(List.of("start", "pre root", "pre a", "post a", "a|b", "b", "b|c", "pre c", "z",
                    "post c", "post root", "finish Continue"), walk(buffered, skip, skip));

            // "x|y" answers Stop: y, every PostVisit and every later step are left out, and Finish
            // receives Stop.
            Recorder stop = new Recorder();
            stop.stopAt = "y";
            assertEquals(List.of("start", "pre root", "pre a", "x", "x|y", "finish Stop"), walk(buffered, stop, stop));
        }

        // The accumulator's root is null before a traversal and is the traversed root afterwards.
        DFS.Accumulator< String , TNode , TBranch , TLeaf > accumulator =
                new DFS.Accumulator< String , TNode , TBranch , TLeaf >(TNode.class);
        TDir root = tree();
        assertNull(accumulator.getRootNode());
        new DFS.Default< String , TNode , TBranch , TLeaf >(root, TBranch.class, TLeaf.class, false).Traverse(accumulator);
        assertSame(root, accumulator.getRootNode());
    }

    @Test
    public void childSorterVisitsChildrenGroupByGroup() {
        Recorder recorder = new Recorder();
        // Leaves map to group 5 and TDir to group 7, so b is visited before a and c, which keep
        // their own order.
        DFS.ChildSorter< String , TNode , TBranch , TLeaf > sorter =
                new DFS.ChildSorter< String , TNode , TBranch , TLeaf >(
                        new DFS.ChildSorter.ClassSortMap< String , TNode , TBranch >(
                                Map.< Class , Integer >of(TLeaf.class, 5, TDir.class, 7)),
                        TNode.class, TBranch.class, TLeaf.class);
        assertEquals(List.of("start", "pre root", "b", "b|a", "pre a", "x", "x|y", "y", "post a", "a|c",
                "pre c", "z", "post c", "post root", "finish Continue"),
                walk(false, recorder, sorter.Traverse(recorder)));

        // a root leaf is visited; SkipChildren ends the branch, in whichever group it is answered
        assertEquals(List.of("start", "b", "finish Continue"), sortedWalk(new TLeaf("b", null), Map.of(), null));
        // SkipChildren on root ends it before any child is visited, including b in group 1.
        assertEquals(List.of("start", "pre root", "post root", "finish Continue"),
                sortedWalk(tree(), Map.of("b", 1), "root"));
        // a and c fall in group 0 and b in group 1. Skipping at "a|c" ends root, so neither "pre
        // c" nor b appears.
        assertEquals(List.of("start", "pre root", "pre a", "x", "x|y", "y", "post a", "a|c", "post root",
                "finish Continue"), sortedWalk(tree(), Map.of("b", 1), "c"));
        // b is in group 0, a in group 1 and c in group 2. Skipping at "b|a" ends root before c is
        // reached.
        assertEquals(List.of("start", "pre root", "b", "b|a", "post root", "finish Continue"),
                sortedWalk(tree(), Map.of("a", 1, "c", 2), "a"));
        // With both maps root's children come out as b, then c, then a. Skipping at "b|c" ends
        // root before a is reached, and top still finishes. The group given to root does not
        // matter, because it is top's only child.
        for(Map< String , Integer > groups : List.of(Map.of("root", 1, "a", 1), Map.of("root", 1, "a", 2, "c", 1))) {
            TDir top = new TDir("top", null);
            // Moves the whole test tree under top, so root becomes an inner branch.
            tree().setParent(top);
            assertEquals(List.of("start", "pre top", "pre root", "b", "b|c", "post root", "post top",
                    "finish Continue"), sortedWalk(top, groups, "c"));
        }
    }
}
