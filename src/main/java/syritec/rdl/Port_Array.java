package syritec.rdl;

/**
 * An array of ports: a Message_Array.
 */
public interface Port_Array extends Port {
}
