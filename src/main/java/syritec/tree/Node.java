package syritec.tree;

import java.io.Serializable;
import java.util.List;

/**
 * A named node of a tree.
 *
 * @param <A> The type of the names.
 * @param <N> The type of the nodes of the tree.
 * @param <B> The type of the branches of the tree.
 */
public interface Node<
        A,
        N extends Node< A , N , B >,
        B extends Branch< A , N , B >
    > extends Serializable {

    /** @return The topmost ancestor, or this node. */
    N getRoot();

    /** @return The parent branch, or null. */
    B getParent();

    /** Moves the node under another parent, which may be null. */
    void setParent(B _parent);

    /** @return The name the node has in its parent. */
    A getName();

    /** Renames the node; throws TreeLockedException in a locked tree. */
    void setName(A _name);

    boolean isInternal();

    boolean isLeaf();

    boolean isRoot();

    /** @return The nodes from the root down to this one, this one last. */
    List< N > getRootList();

    /** @return True if node is this node or one of its ancestors. */
    boolean isAncestor(N node);

    void lockTree();

    boolean isLocked();

    void addListener(Listener< A , N , B > _listener);

    boolean removeListener(Listener< A , N , B > _listener);
}
