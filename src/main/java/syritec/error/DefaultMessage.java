/*
 * Holds where a diagnostic applies, its message class and its arguments, and prints them as one
 * line.
 */
package syritec.error;

/**
 * A diagnostic at a location, of a message class, with its arguments.
 */
public class DefaultMessage implements Message {
	private final Location location;
	private final UnresolvedMessageClass messageClass;
	private final Object[] arguments;

	public DefaultMessage(Location _location, UnresolvedMessageClass _messageClass, Object... _arguments) {
		location = _location;
		messageClass = _messageClass;
		arguments = _arguments;
	}

	@Override
	public String toString() {
		// For example, a null location, class PluginLoadFail and arguments lang, X print as "null:
		// PluginLoadFail lang, X".
		StringBuilder retVal = new StringBuilder();
		retVal.append(location).append(": ").append(messageClass);
		String separator = " ";
		for (Object argument : arguments) {
			retVal.append(separator).append(argument);
			separator = ", ";
		}
		return retVal.toString();
	}
}
