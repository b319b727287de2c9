package syritec.error;

/**
 * A message class known only by its name.
 */
public class UnresolvedMessageClass {
	private final String name;

	public UnresolvedMessageClass(String _name) {
		name = _name;
	}

	@Override
	public String toString() { return name; }
}
