package syritec.rdl;

/**
 * An object that a proxy can stand in for.
 */
public interface Proxy {
}
