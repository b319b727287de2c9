package syritec.tree;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Class implementation for a branch.
 *
 * This class describes a branch in a tree.  A class extending this class, must
 * implement its own Identifier class and extend it onto this one.
 */
public abstract class AbstractBranch<
        A,
        N extends Node< A , N , B >,
        B extends Branch< A , N , B >
    > extends OrderedHashMap< A , N > implements Branch< A , N , B > {

    private static final long serialVersionUID = 1L;

    // Entry that tracks the parents of the internal branches in the tree
    protected static class NodeEntry<
            A,
            N extends Node< A , N , B >,
            B extends Branch< A , N , B >
        > extends OrderedHashMap.Entry< A , N > {

        private static final long serialVersionUID = 1L;

        public NodeEntry(A _key, N _value, B _branch) {
            // The owning branch is stored as the entry's map so setValue can reparent nodes
            // through getMap().
            super(_key, _value, (OrderedHashMap< A , N >)_branch);
        }

        /**
         * The new value is parented before it is stored; the replaced value is detached
         * afterwards, unless the same node is stored again.
         */
        @Override
        public N setValue(N _value) {
            if(_value != null) {
                _value.setParent((B)getMap());
            }
            N oldValue = super.setValue(_value);
            if(oldValue != null && oldValue != _value) {
                oldValue.setParent(null);
            }
            return oldValue;
        }

    }

    private A name;
    private B parent;
    private boolean locked = false;

    protected final Class< N > nodeClass;
    protected final Class< B > branchClass;

    protected List< Listener< A , N , B > > listeners = null;

    /**
     * Creates a new branch and saves down the variables that you from the
     * child class.
     * @param _name        The unique name of the branch.
     * @param _parent      The parent branch. Can be null for the root branch.
     * @param initialCapacity The starting size of the branch's table.
     *                        Negative values will set the parameter to the default size.
     * @param _nodeClass   The class of the Node within the tree.
     * @param _branchClass The class of the Branch within the tree.
     */
    protected AbstractBranch(
            final A _name,
            final B _parent,
            final int initialCapacity,
            final Class< N > _nodeClass,
            final Class< B > _branchClass
    ) {
        // The map that stores the children of this branch
        super( initialCapacity < 0 ? 11 : initialCapacity );
        name   = _name;
        parent = _parent;

        nodeClass   = _nodeClass;
        branchClass = _branchClass;

        // Add that branch onto the parent tree, or make it the root node
        if(null != parent) {
            // The fields are set first, so the setParent and setName calls made back by put return
            // at their identity checks.
            parent.put(name, nodeClass.cast(this));
        }
    }

    /**
     * Compares two Branches irregardless of where they are in a tree.
     * @param o The object to be compared against.
     * @return  True if the identifiers are equal. Otherwise false.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AbstractBranch)) {
            return false;
        }
        // Exactly one null name makes the branches unequal.
        if(((AbstractBranch<A, ?, ?>)o).name == null ^ name == null) {
            return false;
        }
        if((name != null && !((AbstractBranch<A, ?, ?>)o).name.equals(name))
                || !super.equals(o)) {
            return false;
        }
        return true;
    }

    /**
     * Produces a hashCode for the branch.  Must use functions and equality
     * unique to hashCode.
     * @return  The hashCode for the branch.
     */
    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) ^ super.hashCode();
    }

    /**
     * Produces a partial signature for this instance.
     * @return A string representation of this instance.
     */
    @Override
    public String toString() {
        return new StringBuilder("{")
                .append(name != null ? name + ": " : "")
                .append(super.toString())
                .append("}")
                .toString();
    }

    /**
     * Grabs the root of the branch.
     * @return The root of the branch.
     */
    @Override
    public N getRoot() {
        if(parent == null) {
            return nodeClass.cast(this);
        }
        return parent.getRoot();
    }

    /**
     * Grabs the parent of the branch.
     * @return The parent of the branch.  Can return null.
     */
    @Override
    public B getParent() {
        return parent;
    }

    /**
     * Updates the parent of the branch, removing itself from the old
     * branch and adding itself to the new one.
     * @param _parent The new parent of the branch, can be null.
     */
    @Override
    public void setParent(B _parent) {
        // Ends the re-entry from put, which calls setParent again with the parent already stored.
        if(parent == _parent) {
            return;
        }
        B oldParent = parent;
        if(parent != null) {
            // Another node may now hold this name; only remove the entry if it is still this
            // branch.
            if(parent.get(name) == this) {
                // Cleared first so that the setParent(null) call that remove makes back on this
                // branch returns at once.
                parent = null;
                oldParent.remove(name);
            }
        }
        parent = _parent;
        if(parent != null) {
            parent.put(name, nodeClass.cast(this));
        }
        if(listeners != null) {
            for(Listener< A , N , B > listener : listeners) {
                listener.setParent(oldParent, nodeClass.cast(this), parent);
            }
        }
    }

    /**
     * Grabs the branch's name.
     * @return The branch's name.
     */
    @Override
    public A getName() {
        return name;
    }

    /**
     * Updates the branch's name if the branch's tree isn't locked.
     * @param _name The new name of the branch.
     */
    @Override
    public void setName(A _name) {
        // Names are compared by reference, so an equal but distinct name still goes through remove
        // and put.
        if(name == _name) {
            return;
        }
        if(locked) {
            throw new TreeLockedException();
        }
        // Saved because remove clears this branch's parent; the put below reattaches it, so
        // listeners also see setParent events.
        B oldParent = parent;
        if(parent != null && parent.get(name) == this) {
            parent.remove(name);
        }
        A oldName = name;
        name   = _name;
        if(oldParent != null) {
            oldParent.put(name, nodeClass.cast(this));
        }
        if(listeners != null) {
            for(Listener< A , N , B > listener : listeners) {
                listener.setName(oldName, nodeClass.cast(this), name);
            }
        }
    }

    /**
     * Determines if the branch is internal in the tree.
     * @return Returns true if the branch is in the tree, has children, and
     *         isn't the root. Otherwise, false.
     */
    @Override
    public boolean isInternal() {
        // A root is never internal, even with children.
        if(parent != null && size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the branch is a leaf in the tree.
     * @return Returns true if the branch is in a tree with no children.
     *         Otherwise, false.
     */
    @Override
    public boolean isLeaf() {
        if(size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the branch is the root of a tree.
     * @return Returns true if the branch is the root of a tree.
     *         Otherwise, false.
     */
    @Override
    public boolean isRoot() {
        if(parent == null) {
            return true;
        }
        return false;
    }

    /**
     * Grabs the roots of the branch.
     * @return The roots of the branch.
     *         The branch itself is always the last entry in the list.
     */
    @Override
    public List< N > getRootList() {
        List< N > retVal;
        if(parent != null) {
            retVal = parent.getRootList();
        } else {
            retVal = new Vector< N >(10, 10);
        }
        retVal.add(nodeClass.cast(this));
        return retVal;
    }

    /**
     * Determines if node is an ancestor of this node.  In other words, a
     * node is considered an ancestor of itself.
     * @param node The node to check with reference to this node.
     * @return     True if node is an ancestor of or identical to this node.
     *             False otherwise.
     */
    @Override
    public boolean isAncestor(final N node) {
        if(this == node) {
            return true;
        }
        if(parent == null) {
            return false;
        }
        return parent.isAncestor(node);
    }

    /**
     * Locks the tree so that naming and children modifications isn't allowed.
     */
    @Override
    public void lockTree() {
        // Stops the descent at an already locked branch. In this class only setName consults the
        // flag.
        if(locked) {
            return;
        }
        locked = true;
        Iterator< java.util.Map.Entry< A , N > > iter = iterator();
        Map.Entry< A , N > entry = null;
        while(iter.hasNext()) {
            entry = iter.next();
            entry.getValue().lockTree();
        }
    }

    /**
     * Returns whether the tree is locked.
     * @return True if locked.  False otherwise.
     */
    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * Adds a listener for changes in the tree
     * @param _listener The listener to add to this branch.
     */
    @Override
    public void addListener(final Listener< A , N , B > _listener) {
        if(listeners == null) {
            listeners = new Vector< Listener< A , N , B > >(1);
        }
        // Null and already registered listeners, by equals, are ignored.
        if(_listener != null && !listeners.contains(_listener)) {
            listeners.add(_listener);
        }
    }

    /**
     * Removes a listener in the branch.
     * @param _listener The listener to remove from the branch.
     * @return          True if the listener was removed. False if the listener
     *                  had not been registered.
     */
    @Override
    public boolean removeListener(final Listener< A , N , B > _listener) {
        if(listeners == null) {
            return false;
        }
        boolean retVal = listeners.remove(_listener);
        if(listeners.size() < 1) {
            listeners = null;
        }
        return retVal;
    }

    /**
     * The node is parented and renamed to the key, then stored and announced to listeners, and the
     * replaced node is detached last.
     */
    @Override
    public N put(A _key, N _value) {
        N oldNode = super.get(_key);
        // Storing the node already held under the key fires no events.
        if(oldNode == _value) {
            return oldNode;
        }
        if(_value != null) {
            // These calls re-enter put; a node arriving under another name is first stored under
            // that name, then moved to the key.
            _value.setParent(branchClass.cast(this));
            _value.setName(_key);
        }
        super.put(_key, _value);
        if(listeners != null) {
            for(Listener< A , N , B > listener : listeners) {
                if(oldNode != null) {
                    listener.removeChild(branchClass.cast(this), oldNode);
                }
                // Fired even when the stored value is null.
                listener.addChild(branchClass.cast(this), _value);
            }
        }
        if(oldNode != null) {
            // By now the slot holds the new value, so the old node's setParent finds another node
            // under its name and leaves the entry alone.
            oldNode.setParent(null);
        }

        return oldNode;
    }

    @Override
    public N remove(final Object key) {
        // Removed first so the node's setParent(null) no longer finds itself here and does not
        // call back into remove.
        N oldNode = super.remove(key);
        if(oldNode == null) {
            return oldNode;
        }
        oldNode.setParent(null);
        if(listeners != null) {
            for(Listener< A , N , B > listener : listeners) {
                listener.removeChild(branchClass.cast(this), oldNode);
            }
        }

        return oldNode;
    }

    @Override
    public void clear() {
        // Copied because each setParent(null) removes that child from this map while the loop
        // runs.
        Collection<Map.Entry<A, N>> copy =
                new Vector<Map.Entry<A, N>>(this.entrySet());
        Iterator< Map.Entry< A , N > > iter = copy.iterator();
        Map.Entry< A , N > nodeEntry = null;
        while(iter.hasNext()) {
            nodeEntry = iter.next();
            nodeEntry.getValue().setParent(null);
        }

        super.clear();
        if(listeners != null) {
            for(Listener< A , N , B > listener : listeners) {
                // Sent once after all children are gone, with null in place of a child.
                listener.removeChild(branchClass.cast(this), null);
            }
        }
    }

    @Override
    protected Map.Entry<A, N> newEntry(A _key, N _value) {
        return new NodeEntry<A, N, B>(_key, _value,
                this.branchClass.cast(this));
    }

}
