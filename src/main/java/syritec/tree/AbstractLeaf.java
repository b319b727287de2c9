package syritec.tree;

import java.util.List;
import java.util.Vector;

/**
 * Instance for the leaf in a tree.
 *
 * This provides all the basic behaviour of a leaf.  This could be used at the
 * exclusion of the identifier to create a very light weight template.
 */
public abstract class AbstractLeaf<
        A,
        N extends Node< A , N , B >,
        B extends Branch< A , N , B >
    > implements Node< A , N , B > {

    private static final long serialVersionUID = 1L;

    /**
     * Equality is by name only, so two leaves with the same name under different parents are
     * equal.
     */
    private A name;
    private B parent;

    protected final Class< N > nodeClass;
    private boolean locked = false;
    protected List< Listener< A , N , B > > listeners = null;

    /**
     * Creates a new node to go into the tree.
     *
     * @param _name      Unique name for the leaf.  The name cannot be modified
     *                   after establishing the leaf if the tree is locked.
     * @param _parent    The parent of this value.  Can be null.
     * @param _nodeClass The class reference to identify the node
     */
    protected AbstractLeaf(
            final A _name,
            final B _parent,
            Class<N> _nodeClass
    ) {
        name   = _name;
        parent = _parent;

        nodeClass = _nodeClass;

        if(parent != null) {
            // put calls back into setParent and setName; with parent and name already set, both
            // return at once.
            parent.put(name, nodeClass.cast(this));
        }
    }

    /**
     * Compares two nodes irregardless of where they are in a tree.
     * <br/><br/>
     * NOTE: Only the name is compared, so children of a node don't matter
     * to the equalities.  However, NEVER put two nodes in a branch where they
     * don't compare directly to one another because the branch will get
     * confused as to what object it's holding and mercilessly delete the
     * objects in a tree.
     * @param o The object to be compared against.
     * @return  True if the identifiers are equal. Otherwise false.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AbstractLeaf)) {
            return false;
        }
        // Exactly one null name makes the leaves unequal; any AbstractLeaf subclass with an equal
        // name compares equal.
        if(((AbstractLeaf< A , ? , ? >)o).name == null ^ name == null) {
            return false;
        }
        if(name != null && !((AbstractLeaf< A , ? , ? >)o).name.equals(name)) {
            return false;
        }
        return true;
    }

    /**
     * Produces a hashCode for the leaf. Must use functions and equality unique
     * to hashCode.
     *
     * @return The hashCode for the leaf.
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing the name alone.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Produces a partial signature for this instance.
     * @return A string representation of this instance.
     */
    @Override
    public String toString() {
        // A null name prints as "null".
        return String.valueOf(name);
    }

    /**
     * Grabs the root of the leaf / tree.
     * @return The root of the leaf / tree.
     */
    @Override
    public N getRoot() {
        if(parent == null) {
            return nodeClass.cast(this);
        }
        return parent.getRoot();
    }

    /**
     * Grabs the parent of the leaf.
     * @return The parent of the leaf.  Can return null.
     */
    @Override
    public B getParent() {
        return parent;
    }

    /**
     * Updates the parent of the leaf, removing itself from the old parent
     * and adding itself to the new one.
     * @param _parent The new parent of the leaf.  Can be null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setParent(B _parent) {
        // Ends the re-entry from the put below, which calls setParent with this same parent.
        if(parent == _parent) {
            return;
        }
        B oldParent = parent;
        if(parent != null) {
            // Only remove the entry if this leaf still holds the slot under its name.
            if(parent.get(name) == this) {
                // Cleared before remove, so the setParent(null) call that remove makes back on
                // this leaf returns at once.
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
     * Grabs the leaf's name.
     * @return The leaf's name.
     */
    @Override
    public A getName() {
        return name;
    }

    /**
     * Updates the leaf's name if the leaf's tree isn't locked.
     * @param _name  The new name of the leaf.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setName(A _name) {
        // Names are compared by reference; an equal but distinct name is still removed and re-put.
        if(name == _name) {
            return;
        }
        // The lock is checked only after the identity test, so renaming to the same object never
        // throws.
        if(locked) {
            throw new TreeLockedException();
        }
        // Saved because remove clears this leaf's parent; the put below reattaches it, and
        // listeners also see setParent events.
        B oldParent = parent;
        if(parent != null && parent.get(name) == this) {
            parent.remove(name);
        }
        A oldName = name;
        name = _name;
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
     * Determines if the leaf is internal in the tree.
     * @return Returns false, since a leaf has no children.
     */
    @Override
    public boolean isInternal() {
        return false;
    }

    /**
     * Determines if the leaf is a leaf in the tree.
     * @return Returns true
     */
    @Override
    public boolean isLeaf() {
        return true;
    }

    /**
     * Determines if the leaf is the root of a tree.
     * @return Returns true if the leaf is the root of a tree.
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
     * Grabs the roots of this node.  The return list guarantees such that the
     * final root in the list is the requested node.  The node is always in the
     * list.
     * @return The roots of this node.  The node is always in the list.
     */
    @Override
    public List< N > getRootList() {
        List< N > retVal;
        if(parent != null) {
            retVal = parent.getRootList();
        } else {
            // Filled from the root down: the root is first, this leaf last.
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
        // Compared by reference, not equals.
        if(this == node) {
            return true;
        }
        if(parent == null) {
            return false;
        }
        return parent.isAncestor(node);
    }

    /**
     * Locks the tree so that naming structure modifications isn't allowed.
     */
    @Override
    public void lockTree() {
        // Sets only this leaf's flag; setName then throws TreeLockedException.
        locked = true;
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
     * @param _listener The listener to add to the node.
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
     * Removes a listener in the leaf.
     * @param _listener The listener to remove from the leaf.
     * @return          True if the listener was removed. False if the listener
     *                  had not been registered.
     */
    @Override
    public boolean removeListener(final Listener< A , N , B > _listener) {
        if(listeners == null) {
            return false;
        }
        boolean retVal = listeners.remove(_listener);
        // Dropping the empty list lets the notification loops skip on a null check.
        if(listeners.size() < 1) {
            listeners = null;
        }
        return retVal;
    }
}
