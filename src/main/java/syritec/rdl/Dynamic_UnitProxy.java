package syritec.rdl;

import syritec.error.Location;

/**
 * What a map entry puts in the place of the unit a source unit is
 * mapped onto: it stands for the source unit.
 */
public class Dynamic_UnitProxy extends Dynamic_Unit {
	private final Dynamic_Unit unit;
	
	public Dynamic_UnitProxy(String _name, Dynamic.Branch _parent, Location _location,
			Indirect.Branch _original, Dynamic_Unit _unit) {
		super(_name, _parent, _location, _original);
		unit = _unit;
		unit.setProxy(this);
	}
	
	public boolean typeMatch(Dynamic _dynamic) {
		return unit.typeMatch(_dynamic);
	}
}
