package syritec.rdl;

import syritec.error.Location;

/**
 * What a map entry puts in the place of the platform a source platform
 * is mapped onto: it stands for the source platform.
 */
public class Dynamic_PlatformProxy extends Dynamic_Platform {
	private final Dynamic_Platform platform;
	
	public Dynamic_PlatformProxy(String _name, Dynamic.Branch _parent, Location _location,
			Indirect.Branch _original, Dynamic_Platform _platform) {
		super(_name, _parent, _location, _original);
		platform = _platform;
		platform.setProxy(this);
	}
	
	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return platform.typeMatch(_dynamic);
	}
	
	@Override
	public boolean isProxy() {
		return true;
	}
}
