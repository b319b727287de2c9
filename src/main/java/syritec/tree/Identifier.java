package syritec.tree;

import java.util.List;

/**
 * A path of names from a base node to another node.
 */
public interface Identifier<
        A,
        N extends Node< A , N , B >,
        B extends Branch< A , N , B >
    > extends List< A > {

    N getBase();

    void setBase(N _base);

    /** @return The parents to climb before the names; negative for the root. */
    int getParentCount();

    void setParentCount(int _parentCount);

    /** @return The node identified, or null. */
    N get();

    /** Places a node at the path. */
    boolean set(N _node);

    void rootBase();

    boolean isPrefix(Identifier< A , N , B > identifier);

    boolean resolve(int count);
}
