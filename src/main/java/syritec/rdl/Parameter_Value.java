/*
 * A parameter that holds a Value and tracks whether that value is a declared default. Each
 * constructor registers the parameter on its ProxyLeaf node and stores a copy of the given value.
 * All five copy methods build a new parameter in the requested tree with this value and pass it
 * through copied, which carries the default flag and defParam across. removeDefault clears only a
 * default, so a connection can set the value, while typeMatch compares values and unify delegates
 * to Value.unify.
 */
package syritec.rdl;

import syritec.error.Location;

/**
 * A parameter holding a value.  A value given at construction is a declared
 * default, which a connection may replace.
 */
public class Parameter_Value extends AbstractParameter {
	/**
	 * Never null after construction, because setValue always builds a new Value.
	 */
	private Value value;
	/**
	 * True when the value was known at the time it was set.
	 */
	private boolean isDefault;
	private Parameter defParam = null;
	
	public Parameter_Value(String _name, Terminal.Branch _parent, Location _location,
			Indirect.Branch _original, Value _value) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		setValue(_value);
	}
	
	public Parameter_Value(String _name, Message.Branch _parent, Location _location,
			Indirect.Branch _original, Value _value) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		setValue(_value);
	}
	
	public Parameter_Value(String _name, Port.Branch _parent, Location _location,
			Indirect.Branch _original, Value _value) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		setValue(_value);
	}
	
	public Parameter_Value(String _name, Parameter.Branch _parent, Location _location,
			Indirect.Branch _original, Value _value) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		setValue(_value);
	}
	
	public Parameter_Value(String _name, Dynamic.Branch _parent, Location _location,
			Indirect.Branch _original, Value _value) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		((ProxyLeaf) getDynamicNode()).setParameter(this);
		setValue(_value);
	}
	
	/**
	 * Creates a placeholder holding an integer, outside any tree.
	 */
	public Parameter_Value(int _value) {
		// The name comes from the value in hex: 255 gives "UNNAMED_ff"; there is no parent,
		// location or lineage.
		this("UNNAMED_" + Integer.toHexString(_value), (Dynamic.Branch) null, (Location) null, (Indirect.Branch) null, new Value(_value, null));
	}
	
	@Override
	public Parameter copy(String _name, Parameter.Branch _parent, Location _location,
			Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, _location, _original, value), byValue);
	}
	
	@Override // Terminal
	public Parameter copy(String _name, Terminal.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, _location, _original, value), byValue);
	}
	
	@Override // Message
	public Parameter copy(String _name, Message.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, _location, _original, value), byValue);
	}
	
	@Override // Port
	public Parameter copy(String _name, Port.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, _location, _original, value), byValue);
	}
	
	@Override // Dynamic
	public Parameter copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, _location, _original, value), byValue);
	}
	
	private Parameter copied(Parameter_Value retVal, boolean byValue) {
		// The constructor's setValue recomputed the flag from the value; here it is overwritten
		// with this parameter's flag, and defParam is shared, not copied.
		retVal.isDefault = isDefault;
		retVal.defParam = defParam;
		childCopy(retVal, byValue);
		return retVal;
	}
	
	/**
	 * @return true if both hold equal values.
	 */
	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		if (!(_dynamic instanceof Parameter_Value)) {
			return false;
		}
		// Matches only another Parameter_Value whose value is equal by Value.equals.
		return value.equals(((Parameter_Value) _dynamic).getValue());
	}
	
	/**
	 * Unifies the values of two parameters: one not known yet takes the other;
	 * two known values must be equal.
	 */
	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		if (!(_dynamic instanceof Parameter_Value)) {
			return false;
		}
		// Any non-Parameter_Value fails; otherwise the result of Value.unify is returned as it is.
		return value.unify(((Parameter_Value) _dynamic).getValue(), resolveTable);
	}
	
	@Override
	public Value getValue() {
		return value;
	}
	
	/**
	 * Sets a copy of _value (null: not known yet) as the declared default.
	 */
	@Override
	public void setValue(Value _value) {
		// The flag becomes true exactly when the copied value is known, so setValue(null) or an
		// unknown value leaves it false.
		value = new Value(_value);
		isDefault = !value.isUnknown();
	}
	
	@Override
	public void removeDefault() {
		// A parameter built with 5 is a default; the first call resets it to an unknown value and
		// clears the flag, and a second call changes nothing.
		if (isDefault) {
			value = new Value();
			isDefault = false;
		}
	}
	
	/**
	 * @return the text of the value, as messages show it.
	 */
	@Override
	public String toString() {
		// String.valueOf turns a null text into "null".
		return String.valueOf(value.getAsString());
	}
	
	@Override
	public Parameter getDefParam() {
		return defParam;
	}
	
	@Override
	public void setDefParam(Parameter _defParam) {
		defParam = _defParam;
	}
}
