package syritec.error;

/**
 * A diagnostic reported to a Handler.
 */
public interface Message {
}
