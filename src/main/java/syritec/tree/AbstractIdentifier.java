package syritec.tree;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This provides a basic identifier implementation.  Copying the implementation
 * below will likely work for all cases.
 * !!! However the constructors must be similar to the two constructors below!
 * Advanced symantic resolution is better served in an extention of this class.
 */

public class AbstractIdentifier<
        A,
        N extends Node<A, N, B>,
        B extends Branch<A, N, B>
    > extends Vector< A > implements Identifier< A , N , B > {

    private static final long serialVersionUID = 1L;

    /**
     * Names are resolved from base after climbing parentCount parents; a negative parentCount
     * starts at the root of base instead.
     */
    private N base;
    private int parentCount;

    protected final Class< B > branchClass;
    protected final Class< N > nodeClass;

    /**
     * Creates an empty identifier based off the class reference.
     * @param _branchClass Class reference for variable class Branch< A ,
     *                     N , B > type.
     * @param _nodeClass   Class reference for variable class Node< A , N ,
     *                     B >.
     */
    public AbstractIdentifier(
            Class<B> _branchClass,
            Class<N> _nodeClass
    ) {
        base        = null;
        parentCount = 0;

        branchClass = _branchClass;
        nodeClass   = _nodeClass;
    }

    /**
     * Creates a basic instance of the identifier holding the node associated
     * and any parents.
     *
     * @param _base        Node associated with the identifier.
     * @param _parentCount Number of parents to move up.
     * @param _branchClass Class reference for variable class Branch< A ,
     *                     N , B > type.
     * @param _nodeClass   Class reference for variable class Node< A , N ,
     *                     B >.
     */
    public AbstractIdentifier(
            N _base,
            int _parentCount,
            Class<B> _branchClass,
            Class<N> _nodeClass
    ) {
        base        = _base;
        parentCount = _parentCount;
        // Every negative count becomes -1, which get treats as starting at the root.
        if(parentCount < 0) {
            parentCount = -1;
        }

        branchClass = _branchClass;
        nodeClass   = _nodeClass;
    }

    /**
     * Creates the identifier out of the two nodes such that the two refer to
     * the same location.
     *
     * @param _base        Branch where the identifier is referenced from.
     * @param _node        Branch where reference is looking for.
     * @param _branchClass Class reference for variable class Branch< A ,
     *                     N , B > type.
     * @param _nodeClass   Class reference for variable class Node< A , N ,
     *                     B >.
     *
     * @throws UnsupportedOperationException - If the nodes do not have an
     *                                         ancestor in common with each
     *                                         other.
     */
    public AbstractIdentifier(
            N _base,
            N _node,
            Class<B> _branchClass,
            Class<N> _nodeClass
    ) {
        base        = _base;
        parentCount = 0;

        branchClass = _branchClass;
        nodeClass   = _nodeClass;

        List< N > baseList = _base.getRootList();
        List< N > nodeList = _node.getRootList();

        // Both lists start at their root, so different roots mean the nodes share no ancestor.
        if(!baseList.get(0).equals(nodeList.get(0))) {
            throw new UnsupportedOperationException("The branch and node do " +
                    "not share a common parent.");
        }

        Iterator< N > baseIter = baseList.iterator();
        Iterator< N > nodeIter = nodeList.iterator();

        N baseCurr = null;
        N nodeCurr = null;

        // Walk both paths from the root to the first difference. For base r/a/b and node r/a/c/d
        // they split at b and c, so b counts one parent and c, d are added.
        while(baseIter.hasNext() && nodeIter.hasNext()) {
            baseCurr = baseIter.next();
            nodeCurr = nodeIter.next();
            if(!baseCurr.equals(nodeCurr)) {
                parentCount = 1;
                this.add(nodeCurr.getName());
                break;
            }
        }

        // Each remaining base entry is one more parent to climb; when node is an ancestor of base,
        // only this loop counts.
        while(baseIter.hasNext()) {
            baseIter.next();
            ++parentCount;
        }
        while(nodeIter.hasNext()) {
            this.add(nodeIter.next().getName());
        }
    }

    /**
     * Creates an identifier based off a string representation of the
     * identifier.  Each node name will be parsed and a node reference will be
     * derived from a parent reference that's passed.  Either the number of
     * parents to index, or a set string specifying how many parents to move up
     * a tree to.
     *
     * @param _base            The node to use to begin deriving the branch
     *                         location.
     * @param string           The string representation of the identifier.
     *                         This could also be a delimited representation of
     *                         the identifier using iBranch's delimiter.  For
     *                         example, the delimited entry might look as
     *                         follows:
     *                           //node1
     *                           node1
     *                           /../syritec/myTree/../node2
     *                           node3/node4/
     * @param delimiter        Delimiter string used to split the string into
     *                         names of nodes to index.
     * @param parentIdentifier String that will move the reference up the tree.
     * @param _branchClass     Class reference for variable class Branch< A ,
     *                         N , B > type.
     * @param _nodeClass       Class reference for variable class Node< A , N ,
     *                         B >.
     */
    protected AbstractIdentifier(final N _base,
            final String string, final String delimiter,
            final String parentIdentifier,
            Class<B> _branchClass,
            Class<N> _nodeClass) {
        base = _base;

        branchClass = _branchClass;
        nodeClass   = _nodeClass;

        if(string == null) {
            parentCount = 0;
            return;
        }

        // \Q and \E quote the delimiter so it matches literally. split drops trailing empty
        // strings, so a trailing delimiter adds no name.
        String[] array = string.split("\\Q"+delimiter+"\\E");
        int i = 0;

        if(parentIdentifier == null) {
            // A leading delimiter marks a count: "/2/x/y" gives parentCount 2 and names x, y,
            // while "/x/y" has no number and gives -1, so lookup starts at the root.
            if(array[0].equals("")) {
                i = 1;
                try {
                    parentCount =  Integer.parseInt(array[1]);
                    i = 2;
                } catch(Exception e) {
                    parentCount = -1;
                }
            } else {
                parentCount = 0;
            }
            for(; i < array.length; ++i) {
                // The cast is unchecked, so each segment is stored as a String whatever A is;
                // empty inner segments are kept as names.
                this.add((A)array[i]);
            }
        } else {
            // Here empty segments are skipped and parentCount never goes negative. Each parent
            // token drops the last name, or climbs one more parent when none is left: with "..",
            // "../a/../../b" gives parentCount 2 and names [b].
            parentCount = 0;
            for(i = 0; i < array.length; ++i) {
                if(array[i].equals("")) {
                    continue;
                }
                if(array[i].equals(parentIdentifier)) {
                    if(this.size() < 1) {
                        ++parentCount;
                    } else {
                        this.remove(size() - 1);
                    }
                } else {
                    this.add((A)array[i]);
                }
            }
        }
    }

    /**
     * Provides a hashCode for the instance.  The hashcode accounts for the
     * values in the Vector class and the base node.
     *
     * Must use functions and equality unique to hashCode.
     * @return  The hashCode for the branch.
     */
    @Override
    public int hashCode() {
        return super.hashCode()
                ^ getParentCount()
                ^ (getBase() == null ? 0 : getBase().hashCode());
    }

    /**
     * Determines if o and this structure are identical.
     * @param o Object to compare the identifier with.
     * @return  True if equal.  Otherwise, false.
     */
    @Override
    public boolean equals(Object o) {
        // Bases are compared with equals here; isPrefix compares them by reference.
        if(o instanceof AbstractIdentifier
                && ((AbstractIdentifier< A , N , B >)o).getParentCount()
                    == getParentCount()
                && (getBase() == null
                        ? (((AbstractIdentifier< A , N , B >)o).getBase()
                                == null ? true : false)
                        : getBase().equals(
                                ((AbstractIdentifier< A , ? , B >)o).getBase())
                )
                && super.equals(o)) {
            return true;
        }
        return false;
    }

    /**
     * Provides a string signature for the identifier instance.  Cannot be
     * counted on to provide a naming schema that's searchable.  Resolution can
     * only be guaranteed with reference to either the base node or parentCount
     * number.
     *
     * @return A string representation of this instance.
     */
    @Override
    public String toString() {
        if(base != null) {
            return new StringBuilder("<")
                .append(base.toString())
                .append(" ")
                .append(parentCount)
                .append(" ")
                .append(super.toString())
                .append(">")
                .toString();
        } else {
            return new StringBuilder("<")
                .append(" NoBase ")
                .append(parentCount)
                .append(" ")
                .append(super.toString())
                .append(">")
                .toString();
        }
    }

    /**
     * Grabs the base node related to the identifier.
     * @return The base node related to the identifier.
     */
    @Override
    public N getBase() {
        return base;
    }

    /**
     * Sets the base node, but does not guarantee that any subsequent get of
     * the identifier will function properly.  If you want to update the
     * branch, use the resolve() method instead.
     * @param _base The base node to set the identifier against.
     */
    @Override
    public void setBase(N _base) {
        base = _base;
    }

    /**
     * Grabs the number of parentCount upto which the identifier shifts the
     * related node to.
     * @return The number of parent's that's moved before resolving the base
     *         node.
     */
    @Override
    public int getParentCount() {
        return parentCount;
    }

    /**
     * Sets the number of parent's that's moved up to find the branch.
     */
    @Override
    public void setParentCount(int _parentCount) {
        parentCount = _parentCount;
    }

    /**
     * Resolves the identifier and returns the branch associated with it.
     * A negative parentCount starts the lookup at the root of the base.
     *
     * @return Branch associated with the identifier, or null if one doesn't
     *         exist.
     */
    @Override
    public N get() {
        // A climb past the root leaves curr null and the lookup returns null. base must not be
        // null when parentCount is negative.
        @SuppressWarnings("unchecked")
        Node< A , N , B > curr = (Node< A , N , B >)base;
        if(getParentCount() >= 0) {
            for(int i = 0; i < parentCount && curr != null; ++i) {
                curr = curr.getParent();
            }
        } else {
            curr = curr.getRoot();
        }

        Iterator< A > iter = this.iterator();
        while(iter.hasNext()) {
            // A leaf met before the last name ends the lookup with null.
            if(curr == null || !(curr instanceof Branch)) {
                return null;
            }
            curr = ((Branch< A , N , B >)curr).get(iter.next());
        }
        // The last name may reach a leaf or a branch; with no names, the node reached by climbing
        // is returned.
        return nodeClass.cast((Node< A , ? , B >)curr);
    }

    /**
     * Resolves the identifier up to its last entry and moves the node found
     * from the base under the branch reached there.
     *
     * @return False.
     * @throws UnsupportedOperationException If needed branch isn't in the
     *         tree.
     */
    @Override
    public boolean set(N _node) {
        @SuppressWarnings("unchecked")
        Node< A , N , B > node = (Node< A , N , B >)base;
        // Unlike get, the climb does not stop at null, so parentCount must not exceed the depth of
        // base.
        if(getParentCount() >= 0) {
            for(int i = 0; i < parentCount; ++i) {
                node = node.getParent();
            }
        } else {
            node = node.getRoot();
        }

        // The starting node must be a branch, or the cast throws ClassCastException.
        B branch = branchClass.cast((Branch< A , N , B >)node);

        Iterator< A > i = this.iterator();
        A name = null;
        while(i.hasNext()) {
            name = i.next();
            // Every name but the last must already name a branch under the current one.
            if(i.hasNext()) {
                if(branch.get(name) == null) {
                    throw new UnsupportedOperationException("set() cannot " +
                            "create new branches in the default implementation"
                            + ".  It must be overridden.");
                }
                branch = branchClass.cast(branch.get(name));
            } else {
                // The last name is not used as a key: _node is attached under its own name to the
                // branch reached so far. With no names nothing is attached.
                _node.setParent(branch);
            }
        }

        return false;
    }

    /**
     * Attempts to set the base to the root of the tree.  This isn't the same
     * as resolving, but provides consistency of directory walking when using
     * the instance at the file path level.
     */
    @Override
    public void rootBase() {
        // Names are prepended while climbing so the target stays the same. With base at r/a/b,
        // parentCount 1 and names [c], the first step uses up the count and the next prepends a,
        // giving base r, parentCount 0 and names [a, c].
        if(base == null) {
            return;
        }
        while(base.getParent() != null) {
            if(parentCount == 0) {
                this.add(0, base.getName());
            } else if(parentCount > 0) {
                --parentCount;
            }
            base = nodeClass.cast(base.getParent());
        }
        // A root-relative count needs no names, since base is now the root.
        if(parentCount < 0) {
            parentCount = 0;
        }
    }

    /**
     * Determines if identifier is a prefix of this identifier.
     * @param identifier The identifier to check.
     * @return           True, if identifier is a prefix.  Otherwise, false.
     */
    @Override
    public boolean isPrefix(Identifier< A , N , B > identifier) {
        if(this.getBase() != identifier.getBase()) {
            return false;
        }
        if(this.getParentCount() != identifier.getParentCount()) {
            return false;
        }
        if(this.size() < identifier.size()) {
            return false;
        }

        for(int i = 0; i < identifier.size(); ++i) {
            if(!this.get(i).equals(identifier.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves this identifier so that the identifier contains no parent
     * preference so the first "count" number of entries are moved into the
     * base node, and the next get() begins at the base node.
     * The parentCount is guaranteed to be set to 0 for success.
     * @param count A positive integer describing that number of pre-entries
     *              to move into base.
     * @return      True if the resolve was successful.
     */
    @Override
    public boolean resolve(int count) {
        // subList throws IndexOutOfBoundsException unless 0 <= count <= size().
        List< A > resolveList = this.subList(0, count);
        @SuppressWarnings("unchecked")
        Node< A , N , B > curr = (Node< A , N , B >)this.base;
        if(getParentCount() >= 0) {
            for(int i = 0; i < parentCount && curr != null; ++i) {
                curr = curr.getParent();
            }
        } else {
            curr = curr.getRoot();
        }

        Iterator< A > iter = resolveList.iterator();
        while(iter.hasNext()) {
            if(curr == null || !(curr instanceof Branch)) {
                // On any failure the identifier is left unchanged.
                return false;
            }
            curr = ((Branch< A , N , B >)curr).get(iter.next());
        }
        if(curr == null) {
            return false;
        }
        // Example: parentCount 1, names [c, d], resolve(1) makes the parent's child c the base,
        // with parentCount 0 and names [d]. resolve(0) only applies the climb.
        setParentCount(0);
        setBase(nodeClass.cast(curr));
        this.removeRange(0, count);
        return true;
    }
}
