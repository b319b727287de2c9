package syritec.tree;

import java.util.Map;

/**
 * A node that holds named children, in the order they were added.
 */
public interface Branch<
        A,
        N extends Node< A , N , B >,
        B extends Branch< A , N , B >
    > extends Node< A , N , B >, Map< A , N >, Iterable< Map.Entry< A , N > > {

    /** @return The child entry at a position. */
    Map.Entry< A , N > get(int index);

    Map.Entry< A , N > firstElement();

    Map.Entry< A , N > lastElement();

    /** @return The position of a child's name, or null. */
    Integer getIndex(A key);
}
