package syritec.tree;

/**
 * Thrown when a node of a locked tree is renamed.
 */
public class TreeLockedException extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;
}
