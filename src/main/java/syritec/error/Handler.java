package syritec.error;

import java.util.Collection;

/**
 * Receives the diagnostics of a run.
 */
public interface Handler {
	void log(Message message);
	void log(Collection<? extends Message> messages);
}
