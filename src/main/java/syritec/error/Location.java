package syritec.error;

/**
 * Where something comes from: a source range, a resource or a place in a tree.
 */
public interface Location {
}
