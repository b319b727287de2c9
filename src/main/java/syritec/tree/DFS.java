/*
 * Depth-first walk of a Branch tree that reports each node to a Visitor: PreVisit on entering a
 * branch, InterVisit between siblings, Visit for leaves and PostVisit on leaving, with Start and
 * Finish around the whole walk unless the traversal was built with noStart. Default and Buffered
 * both copy a branch's entries before recursing. In both, a Stop answer unwinds the whole walk,
 * while SkipChildren only ends the current branch. ChildSorter sits between a traversal and an
 * inner visitor: it forwards children of the lowest group at once, holds back the others and
 * replays them group by group at the branch's PostVisit. Accumulator is a visitor that keeps the
 * last node posted, which after a full walk is the root.
 */
package syritec.tree;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The interface used with the visitor pattern for a depth-first traversal of a Branch tree.
 * A Visitor is passed to <i>Traverse(Visitor)</i> and is called for every branch and leaf.
 * <P>Two traversal implementations are provided: Default Traversal and Buffered Traversal.
 * Buffered Traversal first copies the entries of each Branch into a buffer and then visits them.
 * <P><B>Notes on implementing visitors:</B>
 * <UL><LI>A Visitor may be handed a null child in <i>PreVisit(B node, N firstChild)</i> and
 * <i>PostVisit(B node, N lastChild)</i> when the branch has no (visited) children.</LI>
 * <LI>Returning <i>Stop</i> ends the traversal, returning <i>SkipChildren</i> skips the remaining children
 * of the current branch.</LI>
 * <LI>Filter implementations wrap another Visitor and do not necessarily pass on their calls 1:1.
 * The built-in filter <i>ChildSorter</i> takes a look-up-table that assigns each node a group number
 * and visits the children of a branch group by group.</LI>
 * </UL>
 * The return values of the Visitor are ignored in Start() and Finish().
 */

public interface DFS<A, N extends Node<A,N, B>, B extends Branch<A,N,B>, L extends Node<A,N, B>> {
    /**
     * Declared from most to least restrictive, so ordinal order is Stop < SkipChildren < Continue,
     * and max and min rely on that order.
     */
    static enum NextAction {
        Stop, SkipChildren, Continue;
        /**
         * Returns the less restrictive of the two, treating null as absent; e.g. max(Stop,
         * Continue) is Continue and max(null, SkipChildren) is SkipChildren, and only two nulls
         * give null.
         */
        public static NextAction max(NextAction a, NextAction b) {
            if (a == null) { return b; } else if (b == null) { return a; }
            if (a.compareTo(b) < 0) { return b; } else { return a; }
        }
        /**
         * Returns the more restrictive, so min(SkipChildren, Continue) is SkipChildren; a single
         * null argument yields the other one.
         */
        public static NextAction min(NextAction a, NextAction b) {
            if (a == null) { return b; } else if (b == null) { return a; }
            if (a.compareTo(b) < 0) { return a; } else { return b; }
        }
    }
    public static interface Visitor<A,N extends Node<A,N, B>, B extends Branch<A,N,B>, L extends Node<A,N, B>> {
        NextAction PreVisit(B branch, N firstChild);
        /**
         * Sent between two siblings before the second is entered; the first child gets no
         * InterVisit because PreVisit already names it.
         */
        NextAction InterVisit(N prevChild, B branch, N nextChild);
        NextAction Visit(L leaf);
        NextAction PostVisit(B branch, N lastChild);
        void Start(N root);
        void Finish(N root, NextAction lastAction);
    }
    /**
     * In Default and Buffered the result is Stop if any callback stopped the walk, otherwise the
     * root's PostVisit answer, or its Visit answer when the root is a leaf.
     */
    public DFS.NextAction Traverse(Visitor<A, N, B, L> search);
    public static class Default<A,N extends Node<A,N, B>, B extends Branch<A,N,B>, L extends Node<A,N, B>> implements DFS<A,N,B,L> {
        private N node;
        protected final Class<B> branchClass;
        protected final Class<L> leafClass;
        /**
         * When true, Traverse skips Start and Finish, so visitors that set up or collect state
         * there, such as Accumulator and ChildSorter, never see them.
         */
        private final boolean noStart;
        public Default(N _node, Class<B> _branchClass, Class<L> _leafClass, boolean _noStart) { node = _node; branchClass = _branchClass; leafClass = _leafClass; noStart = _noStart; }
        public NextAction Traverse(Visitor<A, N, B, L> visitor) {
            if (noStart) { return Traverse(node, visitor);
            } else { visitor.Start(node); NextAction retVal = Traverse(node, visitor); visitor.Finish(node, retVal); return retVal; }
        }
        /**
         * Any node that is a Branch is cast to the branch class and walked; every other node is
         * cast to the leaf class, so a node of neither type makes Class.cast throw
         * ClassCastException.
         */
        private NextAction Traverse(N node, Visitor<A, N, B, L> visitor) {
            if (node instanceof Branch) {
                N last = null;
                B branchNode = branchClass.cast(node);
                NextAction next = visitor.PreVisit(branchNode, branchNode.size() < 1 ? null : branchNode.firstElement().getValue());
                // SkipChildren here goes straight to PostVisit with a null last child, because no
                // child has been entered yet.
                if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                // Iterating a copy fixes which children are walked when the loop starts, even if a
                // visitor changes the branch meanwhile.
                Iterator<Map.Entry<A,N>> i = new Vector<Map.Entry<A,N>>(branchNode.entrySet()).iterator();
                while (i.hasNext()) {
                    Map.Entry<A,N> _entry = i.next();
                    // When InterVisit answers SkipChildren, the branch ends through PostVisit
                    // naming the child just finished, not the one that was about to start.
                    if (last != null) {
                        next = visitor.InterVisit(last, branchNode, _entry.getValue());
                        if (next.equals(NextAction.Stop)) { return next; }
                        else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                    }
                    last = _entry.getValue();
                    next = Traverse(last, visitor);
                    // Only Stop from a subtree ends this branch early; any other answer from the
                    // child, SkipChildren included, just moves on to the next sibling.
                    if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                }
                return visitor.PostVisit(branchNode, last);
            } else { return visitor.Visit(leafClass.cast(node)); }
        }
    }
    /**
     * Same walk as Default; here the buffer is presized to the branch size and filled with addAll
     * before iterating.
     */
    public static class Buffered<A,N extends Node<A,N, B>, B extends Branch<A,N,B>, L extends Node<A,N, B>> implements DFS<A,N,B,L> {
        private N node;
        protected final Class<B> branchClass;
        protected final Class<L> leafClass;
        private final boolean noStart;
        public Buffered(N _node, Class<B> _branchClass, Class<L> _leafClass, boolean _noStart) { node = _node; branchClass = _branchClass; leafClass = _leafClass; noStart = _noStart; }
        public NextAction Traverse(Visitor<A, N, B, L> visitor) {
            if (noStart) { return Traverse(node, visitor);
            } else { visitor.Start(node); NextAction retVal = Traverse(node, visitor); visitor.Finish(node, retVal); return retVal; }
        }
        private NextAction Traverse(N node, Visitor<A, N, B, L> visitor) {
            if (node instanceof Branch) {
                N last = null;
                B branchNode = branchClass.cast(node);
                NextAction next = visitor.PreVisit(branchNode, branchNode.size() < 1 ? null : branchNode.firstElement().getValue());
                if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                Vector<Map.Entry<A,N>> buffer = new Vector<>(branchNode.size());
                buffer.addAll(branchNode.entrySet());
                Iterator<Map.Entry<A,N>> i = buffer.iterator();
                while (i.hasNext()) {
                    Map.Entry<A,N> _entry = i.next();
                    if (last != null) {
                        next = visitor.InterVisit(last, branchNode, _entry.getValue());
                        if (next.equals(NextAction.Stop)) { return next; }
                        else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                    }
                    last = _entry.getValue();
                    next = Traverse(last, visitor);
                    if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                }
                return visitor.PostVisit(branchNode, last);
            } else { return visitor.Visit(leafClass.cast(node)); }
        }
    }
    /**
     * Traverse takes the inner visitor and returns the visitor to hand to a DFS traversal;
     * ChildSorter returns itself.
     */
    public static interface Filter<A, N extends Node<A,N, B>, B extends Branch<A,N,B>, L extends Node<A, N, B>> extends Visitor<A,N,B,L> {
        public Visitor<A, N, B, L> Traverse(Visitor<A, N, B, L> visitor);
   }

    /**
     * Because every callback answers Continue, a full walk ends with the root's PostVisit, or its
     * Visit if the root is a leaf, so after Finish the kept node is the root.
     */
    public static class Accumulator<A, T extends Node<A,T, B>, B extends Branch<A,T,B>, L extends Node<A,T, B>> implements Visitor<A,T,B,L> {
        private T lastNode;
        private boolean finished;
        protected final Class<T> nodeClass;

        public Accumulator(Class<T> _nodeClass) { nodeClass = _nodeClass; }

        @Override
        public NextAction PreVisit(B branch, T firstChild) { return NextAction.Continue; }

        @Override
        public NextAction InterVisit(T prevChild, B branch, T nextChild) { return NextAction.Continue; }

        @Override
        public NextAction Visit(L leaf) {
            lastNode = nodeClass.cast(leaf);
            return NextAction.Continue;
        }

        @Override
        public NextAction PostVisit(B branch, T lastChild) {
            lastNode = nodeClass.cast(branch);
            return NextAction.Continue;
        }

        @Override
        public void Start(T root) { lastNode = null; finished = false; }

        @Override
        public void Finish(T root, NextAction lastAction) { finished = true; }

        /**
         * Returns null until Finish has run, so a traversal built with noStart never yields a node
         * here; Start clears both fields, so the instance can serve another walk.
         */
        public T getRootNode() { if (!finished) { return null; } else { return lastNode; } }
    }
    /**
     * The outer traversal drives this filter in plain order. A child of rank 0 is forwarded as it
     * comes, while a child of any other rank is recorded and its whole subtree is muted. At the
     * parent's PostVisit the recorded children are announced and walked by the filter's own
     * Traverse in rank order. Start must run before any visit call, because it creates the context
     * stack.
     */
    public static class ChildSorter<A, N extends Node<A,N, B>, B extends Branch<A,N,B>, L extends Node<A, N, B>>  implements DFS.Filter<A,N,B,L> {
        /**
         * Groups nodes by their exact runtime class; getIteration looks the group up in the rank
         * table, so every class that occurs in the tree must be a key of the map.
         */
        public static class ClassSortMap<A, N extends Node<A,N, B>, B extends Branch<A,N,B>> implements SortMap<A,N,B> {
            private Map<Class,Integer> map;
            public ClassSortMap(Map<Class,Integer> _map) { map = _map; }

            @Override
            public Integer get(N node) { return map.get(node.getClass()); }

            @Override
            public Collection<Integer> values() { return  map.values(); }
        }

        /**
         * Per-branch state: each PreVisit pushes one and the matching PostVisit pops it, so the
         * stack stays balanced even inside muted subtrees.
         */
        private static class Context<N> {
            /**
             * The child last forwarded to the inner visitor for this branch. It stays null until
             * one is forwarded, which decides whether the next child is sent as PreVisit or
             * InterVisit.
             */
            private N prevChild;
            /**
             * One slot per rank, each a list created on first use that holds that rank's deferred
             * children in arrival order; slot 0 stays null, since rank-0 children are never
             * deferred.
             */
            private List<List<N>> bufferList;
            private boolean hasBuffered;
            /**
             * The inner visitor's latest answer for this branch; PostVisit checks it for
             * SkipChildren.
             */
            private NextAction next = NextAction.Continue;
            public Context(int maxIter) {
                bufferList = new Vector<>(maxIter);
                // Pre-filled with nulls because Vector.set needs the index to exist already.
                for (int i = 0; i < maxIter; i++) { bufferList.add(null); }
            }
            public void setPrevChild(N _prevChild) { prevChild = _prevChild; }
            /**
             * Records nextChild as the forwarded child and returns the one before it, or null if
             * none was forwarded.
             */
            public N swapPrevChild(N nextChild) { N temp = prevChild; prevChild = nextChild; return temp; }
            public N getPrevChild() { return prevChild; }
            public NextAction answer(NextAction _next) { next = _next; return next; }
            public void buffer(int iteration, N node) {
                hasBuffered = true;
                List<N> iterationBuffer = bufferList.get(iteration);
                if (iterationBuffer == null) { iterationBuffer = new LinkedList<>(); bufferList.set(iteration, iterationBuffer); }
                iterationBuffer.add(node);
            }
            public boolean isBuffered() { return hasBuffered; }
            public List<N> getIterationBuffer(int iteration) { return bufferList.get(iteration); }
        }
        public interface SortMap<A, N extends Node<A,N, B>, B extends Branch<A,N,B>> {
            Integer get(N node);
            Collection<Integer> values();
        }

        private SortMap<A,N,B> sortMap = null;
        /**
         * Rank 0 (the smallest group value) is forwarded inline; higher ranks are deferred to the
         * parent's PostVisit.
         */
        private Map<Integer,Integer> keyMap = null;
        /**
         * Count of distinct groups, also the number of slots in each Context's buffer list.
         */
        private int maxIter = 0;
        protected final Class<N> nodeClass;
        protected final Class<B> branchClass;
        protected final Class<L> leafClass;
        /**
         * One Context per branch the outer traversal has entered but not yet left; null outside
         * Start..Finish.
         */
        private Stack<Context<N>> stack  = null;
        private Visitor<A,N,B,L> visitor;
        /**
         * The deferred child whose subtree the outer traversal is walking. While it is set, calls
         * answer Continue and nothing is forwarded. It is matched by reference and cleared when
         * the outer traversal moves past that child.
         */
        private N skipPoint;

        /**
         * With group values {5, 2, 9, 2} the sorted set is {2, 5, 9}, so keyMap becomes 2→0, 5→1,
         * 9→2 and maxIter ends at 3.
         */
        public ChildSorter(SortMap<A,N,B> _sortMap, Class<N> _nodeClass, Class<B> _branchClass, Class<L> _leafClass) {
            sortMap = _sortMap;
            nodeClass = _nodeClass;
            branchClass = _branchClass;
            leafClass = _leafClass;
            // map each distinct group number to its position in ascending order
            SortedSet<Integer> sorted = new TreeSet<Integer>(_sortMap.values());
            keyMap = new Hashtable<>(sorted.size());
            for (Integer x : sorted) {
                keyMap.put(x, maxIter);
                ++maxIter;
            }
        }

        /**
         * A null node, as announced for an empty branch, counts as rank 0, so an empty branch
         * reaches the inner visitor directly.
         */
        private int getIteration(N node) {
            if (node == null) { return 0; } else {  return keyMap.get(sortMap.get(node)); }
        }

        @Override
        public Visitor<A, N, B, L> Traverse(Visitor<A, N, B, L> _visitor) { visitor = _visitor; return this; }

        /**
         * Pushes a Context even inside a muted subtree, to pair with the pop in PostVisit. If the
         * first child is deferred, the inner visitor hears nothing about this branch yet.
         */
        @Override
        public DFS.NextAction PreVisit(B branch, N firstChild) {
            Context<N> context = new Context<>(maxIter);
            stack.push(context);
            if (skipPoint == null) {
                int iteration = getIteration(firstChild);
                if (iteration == 0) { context.setPrevChild(firstChild); return context.answer(visitor.PreVisit(branch, firstChild)); }
                else { skipPoint = firstChild; context.buffer(iteration, firstChild); }
            }
            return DFS.NextAction.Continue;
        }

        @Override
        public DFS.NextAction InterVisit(N prevChild, B branch, N nextChild) {
            N prevFilterChild;
            Context<N> context = stack.peek();
            // Moving past the muted child ends the mute before nextChild is judged.
            if (skipPoint == prevChild) { skipPoint = null; }
            if (skipPoint == null) {
                int iteration = getIteration(nextChild);
                if (iteration == 0) {
                    prevFilterChild = context.swapPrevChild(nextChild);
                    // If nothing has been forwarded for this branch yet, because every earlier
                    // child was deferred, the inner visitor gets PreVisit with this child as its
                    // first one instead of InterVisit.
                    if (prevFilterChild != null) { return context.answer(visitor.InterVisit(prevFilterChild, branch, nextChild)); } else { return context.answer(visitor.PreVisit(branch, nextChild)); }
                } else { skipPoint = nextChild; context.buffer(iteration, nextChild); }
            }
            return DFS.NextAction.Continue;
        }

        @Override
        public DFS.NextAction Visit(L leaf) {
            // An empty stack means the root itself is a leaf; it is forwarded whatever its rank,
            // since there is no parent to defer it to.
            Context<N> context = stack.isEmpty() ? null : stack.peek();
            N leafNode = nodeClass.cast(leaf);
            if (skipPoint == null) {
                int iteration = getIteration(leafNode);
                if (iteration == 0 || context == null) { return visitor.Visit(leaf); } else { context.buffer(iteration, leafNode); }
            }
            return DFS.NextAction.Continue;
        }

        /**
         * Pops this branch's Context. Unless the branch lies inside a muted subtree, it then
         * forwards a rank-0 last child not yet sent and replays the deferred children rank by
         * rank. It ends with PostVisit naming the last child sent.
         */
        @Override
        public DFS.NextAction PostVisit(B branch, N lastChild) {
            int iteration;
            N prevFilterChild, node;
            NextAction next = NextAction.Continue;
            Context<N> context = stack.pop();
            // A branch whose last child was the muted one unmutes here, so its deferred children
            // can be replayed.
            if (lastChild == skipPoint) { skipPoint = null; }
            if (skipPoint == null) {
                next = context.next;
                // Skipped when the inner visitor already answered SkipChildren for this branch, or
                // when the last child is already the forwarded one.
                if (!next.equals(NextAction.SkipChildren) && lastChild != context.getPrevChild()) {
                    iteration = getIteration(lastChild);
                    if (iteration == 0) {
                        prevFilterChild = context.swapPrevChild(lastChild);
                        if (prevFilterChild != null) { next = visitor.InterVisit(prevFilterChild, branch, lastChild); } else { next = visitor.PreVisit(branch, lastChild); }
                        if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                    }
                }
                if (!next.equals(NextAction.SkipChildren)) {
                    // Ranks drain in ascending order and, within a rank, in arrival order; e.g.
                    // children ranked 0,2,1,0 reach the inner visitor as first, fourth, third,
                    // second.
                    for (iteration = 0;iteration < maxIter; iteration++) {
                        if (context.getIterationBuffer(iteration) != null) {
                            Iterator iterator = context.getIterationBuffer(iteration).iterator();
                            while (iterator.hasNext()) {
                                node = (N) iterator.next();
                                prevFilterChild = context.swapPrevChild(node);
                                if (prevFilterChild != null) { next = visitor.InterVisit(prevFilterChild, branch, node); } else { next = visitor.PreVisit(branch, node); }
                                if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                                else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branch, context.getPrevChild()); }
                                // The outer traversal has already passed this child, so the filter
                                // walks its subtree itself.
                                next = Traverse(node);
                                if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                            }
                        }
                    }
                }
                return visitor.PostVisit(branch, context.getPrevChild());
            }
            // Reached only for a branch inside a muted subtree, so nothing is forwarded.
            return DFS.NextAction.Continue;
        }
        /**
         * Walks a deferred subtree straight against the inner visitor, without the stack or skip
         * point, sorting each branch's children by rank itself: the first pass walks rank-0
         * children and queues the rest, and each later pass walks the queued children of the
         * lowest remaining rank.
         */
        private NextAction Traverse(N node) {
            if (node instanceof Branch) {
                N last = null;
                B branchNode = branchClass.cast(node);
                NextAction next = visitor.PreVisit(branchNode, branchNode.size() < 1 ? null : branchNode.firstElement().getValue());
                if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                int iteration;
                int nextIteration;
                int nodeIter;
                Iterator<Map.Entry<A,N>> i = branchNode.iterator();
                List<Map.Entry<A,N>> queue = new LinkedList<>();
                {
                    nextIteration = Integer.MAX_VALUE;
                    while (i.hasNext()) {
                        Map.Entry<A,N> _entry = i.next();
                        nodeIter = getIteration(_entry.getValue());
                        if (nodeIter == 0) {
                            if (last != null) {
                                next = visitor.InterVisit(last, branchNode, _entry.getValue());
                                if (next.equals(NextAction.Stop)) { return next; }
                                else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                            }
                            last = _entry.getValue();
                            next = Traverse(last);
                            if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                        } else {
                            // nextIteration ends the pass as the lowest rank still queued, which
                            // is the rank the next pass walks.
                            if (nodeIter < nextIteration) { nextIteration = nodeIter; }
                            queue.add(_entry);
                        }
                    }
                    iteration = nextIteration; // prepare for queue
                }
                // Example: children ranked 2,0,1,2,0. The first pass walks both rank-0 children,
                // queues three and sets the rank to 1. The next pass walks the rank-1 child and
                // requeues both rank-2 ones, and the last pass walks those and empties the queue.
                while (queue.size() > 0) {
                    nextIteration = Integer.MAX_VALUE;
                    Iterator<Map.Entry<A,N>> i1 = queue.iterator();
                    // The iterator keeps reading the old queue while the new list collects the
                    // entries not yet due.
                    queue = new LinkedList<>();
                    while (i1.hasNext()) {
                        Map.Entry<A,N> _entry = i1.next();
                        nodeIter = getIteration(_entry.getValue());
                        if (nodeIter != iteration) {
                            if (nodeIter < nextIteration) { nextIteration = nodeIter; }
                            queue.add(_entry);
                        } else {
                            if (last != null) {
                                next = visitor.InterVisit(last, branchNode, _entry.getValue());
                                if (next.equals(NextAction.Stop)) { return next; }
                                else if (next.equals(NextAction.SkipChildren)) { return visitor.PostVisit(branchNode, last); }
                            }
                            last = _entry.getValue();
                            next = Traverse(last);
                            if (next.equals(NextAction.Stop)) { return NextAction.Stop; }
                        }
                    }
                    iteration = nextIteration; // prepare for queue
                }
                return visitor.PostVisit(branchNode, last);
            } else { return visitor.Visit(leafClass.cast(node)); }
        }

        /**
         * Resets the mute and builds a fresh stack before forwarding, so one filter can drive
         * several walks in turn.
         */
        @Override
        public void Start(N root) { skipPoint = null; stack = new Stack<>(); visitor.Start(root); }
        /**
         * Dropping the stack means visit calls are only valid between Start and Finish.
         */
        @Override
        public void Finish(N root, NextAction lastAction) { visitor.Finish(root, lastAction); stack = null; }
    }

}
