package syritec.rdl;

import java.util.Objects;

import syritec.error.Location;

/**
 * The value of a parameter: one of a string literal, a static identifier, an
 * integer, a terminal type or a port (message) type.  A value holding none of
 * them is not known yet.
 */
public class Value {
	private String literal = null;
	private StaticIdentifier staticIdentifier = null;
	private Integer integer = null;
	private Terminal terminal = null;
	private Port port = null;
	private Location location = null;
	
	/**
	 * Creates a value that is not known yet.
	 */
	Value() {
	}
	
	Value(final Value _value) {
		if(_value != null) {
			set(_value);
		}
	}
	
	public Value(final String _literal, final Location _location) {
		literal = _literal;
		location = _location;
	}
	
	public Value(final StaticIdentifier _staticIdentifier, final Location _location) {
		staticIdentifier = _staticIdentifier;
		location = _location;
	}
	
	public Value(final Integer _integer, final Location _location) {
		integer = _integer;
		location = _location;
	}
	
	public Value(final Terminal _terminal, final Location _location) {
		terminal = _terminal;
		location = _location;
	}
	
	public Value(final Port _port, final Location _location) {
		port = _port;
		location = _location;
	}
	
	private void set(final Value _value) {
		literal = _value.literal;
		staticIdentifier = _value.staticIdentifier;
		integer = _value.integer;
		terminal = _value.terminal;
		port = _value.port;
		location = _value.location;
	}
	
	public String getLiteral() {
		return literal;
	}
	
	public StaticIdentifier getStaticIdentifier() {
		return staticIdentifier;
	}
	
	public Integer getInteger() {
		return integer;
	}
	
	public Terminal getTerminal() {
		return terminal;
	}
	
	public Port getPort() {
		return port;
	}
	
	public Location getLocation() {
		return location;
	}
	
	boolean isUnknown() {
		return (literal == null) && (staticIdentifier == null) && (integer == null) && (terminal == null) && (port == null);
	}
	
	/**
	 * @return the text of the value, or null if it is not known.
	 */
	public String getAsString() {
		if(literal != null) {
			return literal;
		}
		if(staticIdentifier != null) {
			return staticIdentifier.toString();
		}
		if(integer != null) {
			return integer.toString();
		}
		if(terminal != null) {
			return terminal.getDynamicNode().getLocation().toString();
		}
		if(port != null) {
			return port.getDynamicNode().getLocation().toString();
		}
		return null;
	}
	
	/**
	 * Unifies two values: one not known yet takes the other; two known values
	 * must be equal.
	 */
	public Boolean unify(final Value _value, final ResolveTable resolveTable) {
		if(isUnknown()) {
			set(_value);
			return true;
		}
		if(_value.isUnknown()) {
			_value.set(this);
			return true;
		}
		return equals(_value);
	}
	
	/**
	 * Values are equal when they hold the same content; types are compared by
	 * their type match.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof Value)) {
			return false;
		}
		Value other = (Value) o;
		if(!Objects.equals(literal, other.literal) || !Objects.equals(staticIdentifier, other.staticIdentifier) || !Objects.equals(integer, other.integer)) {
			return false;
		}
		if((terminal == null) ? (other.terminal != null) : ((other.terminal == null) || ((terminal != other.terminal) && !terminal.typeMatch(other.terminal)))) {
			return false;
		}
		if((port == null) ? (other.port != null) : ((other.port == null) || ((port != other.port) && !port.typeMatch(other.port)))) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(literal, staticIdentifier, integer, terminal != null, port != null);
	}
}
