/*
 * A unit node that can be copied into either the dynamic or the static tree and compared by type.
 * typeMatch requires another unit, rejects it only when namedMatch says false, and otherwise
 * compares the members. The proxy field records the unit standing in for this one;
 * Dynamic_UnitProxy sets it through setProxy when it is constructed.
 */
package syritec.rdl;

import syritec.error.Location;

/**
 * A concrete container of ports.  A map entry that maps it onto another
 * unit puts a Dynamic_UnitProxy in the other's place and records it here.
 */
public class Dynamic_Unit extends AbstractDynamic implements Proxy {
	/**
	 * Null until a proxy registers itself.
	 */
	protected Dynamic_Unit proxy;
	
	public Dynamic_Unit(String _name, Dynamic.Branch _parent,
			Integer initialCapacity, Location _location, Indirect.Branch _original) {
		super(_name, _parent, initialCapacity == null ? -1 : initialCapacity, _location, _original, null);
	}
	
	/**
	 * Passes no capacity; this is the constructor Dynamic_UnitProxy builds on.
	 */
	protected Dynamic_Unit(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, null, _location, _original, null);
	}
	
	public Dynamic_Unit(String _name, Static.Branch _parent,
			Integer initialCapacity, Location _location, Indirect.Branch _original) {
		super(_name, _parent, initialCapacity == null ? -1 : initialCapacity, _location, _original, null);
	}
	
	public Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		// Copies are sized to this unit's current number of children before childCopy fills them.
		Dynamic_Unit retVal = new Dynamic_Unit(_name, _parent, ((Dynamic.Branch) getDynamicNode()).size(),
				_location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}
	
	public Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Unit retVal = new Dynamic_Unit(_name, _parent, ((Dynamic.Branch) getDynamicNode()).size(),
				_location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}
	
	public boolean typeMatch(Dynamic _dynamic) {
		if (!(_dynamic instanceof Dynamic_Unit))
			return false;
		
		// A null from namedMatch gives no verdict, so only an explicit false rejects the match.
		Boolean named = namedMatch(_dynamic);
		if (named != null && !named)
			return false;
		
		return membersMatch(this, _dynamic);
	}
	
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return false;
	}
	
	void setProxy(Dynamic_Unit _proxy) {
		proxy = _proxy;
	}
	
	public Dynamic_Unit getProxy() {
		return proxy;
	}
}
