package syritec.rdl;

import java.util.Map;

import syritec.error.Location;

/**
 * A top-level container of units, platforms and map entries.  The first
 * platform it holds is the platform it maps onto; the map entries are
 * resolved relative to it.
 */
public class Dynamic_Map extends AbstractDynamic {
	public Dynamic_Map(String _name, Dynamic.Branch _parent,
			Integer initialCapacity, Location _location, Indirect.Branch _original) {
		super(_name, _parent, initialCapacity == null ? -1 : initialCapacity, _location, _original, null);
	}
	
	public Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Map retVal = new Dynamic_Map(_name, _parent, ((Dynamic.Branch) getDynamicNode()).size(),
				_location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}
	
	public Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		throw new UnsupportedOperationException("Cannot create a map which is rooted at a static leaf!");
	}
	
	/**
	 * @return the platform this map maps onto, or null when it holds none.
	 */
	public Dynamic_Platform getPlatform() {
		for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode())
			if (entry.getValue().getDynamic() instanceof Dynamic_Platform)
				return (Dynamic_Platform) entry.getValue().getDynamic();
		return null;
	}
	
	public boolean typeMatch(Dynamic _dynamic) {
		return false;
	}
	
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return false;
	}
}
