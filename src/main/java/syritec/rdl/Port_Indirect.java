package syritec.rdl;

/**
 * A port given by the name of its definition: a Message_Indirect.
 */
public interface Port_Indirect extends Port {
}
