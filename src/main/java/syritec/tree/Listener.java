package syritec.tree;

/**
 * Hears the changes of a tree.
 */
public interface Listener<
        A,
        N extends Node< A , N , B >,
        B extends Branch< A , N , B >
    > {

    void setParent(B oldParent, N node, B newParent);

    void setName(A oldName, N node, A newName);

    void addChild(B branch, N child);

    /** A null child stands for all the children. */
    void removeChild(B branch, N child);
}
