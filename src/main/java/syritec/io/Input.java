/*
 * Base for readers bound to one resource, which doubles as the location reported for their errors.
 */
package syritec.io;

import syritec.error.Locatable;
import syritec.error.Location;

public abstract class Input implements Locatable {
	protected Resource	resource;
	
	public		Input(Resource _resource) {
		resource = _resource;
	}
	
	public Location	getLocation() { return resource; }
}
