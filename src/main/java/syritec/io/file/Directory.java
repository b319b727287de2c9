/*
 * Filesystem directory seen as a resource group. A root instance holds a java.io.File path, and a
 * child holds only a name and parent, so its path is built by walking up to a root. Path text from
 * toString drives exists, delete and create on disk. The create(ResourceName) method resolves a
 * name against this directory through the file ResourceName, which adds missing Directory nodes to
 * the tree and hangs a new File on the last one; nothing is written to disk until File.create is
 * called.
 */
package syritec.io.file;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.Destination;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractBranch;
import syritec.util.Helpers;
import syritec.util.Pair;

public class Directory extends AbstractBranch<String, Resource, ResourceGroup> implements ResourceGroup, Destination {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the path constructor; children keep null and derive their path from the parent.
	 */
	private final java.io.File path;
	
	public Directory(String _name, Directory _parent) {
		super(_name, _parent, -1, Resource.class, ResourceGroup.class);
		path = null;
	}
	
	public Directory(java.io.File _path) {
		super(null, null, -1, Resource.class, ResourceGroup.class);
		path = _path;
	}
	
	/**
	 * A child's path is the parent's path plus its name: a root at /tmp with child "a" gives
	 * /tmp/a.
	 */
	public java.io.File	getPath() {
		if (path == null && getParent() != null)
			return new java.io.File(((Directory)getParent()).getPath(), getName());
		else
			return path;
	}

	@Override
	public String toString() {
		if (path != null) 
			return path.toString();
		else
			return new ResourceName(this, 0).toString();
	}

	@Override
	public String toString(String separator) {
		// On a platform whose separator is "\", C:\x with separator "/" becomes C:/x.
		if (path != null) {
			String retVal = path.toString();
			if (separator != null)
				retVal = retVal.replace(java.io.File.separator, separator);
			return retVal;
		} else
			return new ResourceName(this, 0).toString(separator);
	}

	@Override
	public syritec.io.ResourceName translate(syritec.io.ResourceName resourceName) {
		// Wraps the name in the file variant, so set and create build Directory and File nodes.
		return new ResourceName(resourceName);
	}

	@Override
	public ResourceGroup	getParent() {
		// A path-based directory with no parent yet gets a Directory for its parent folder, which
		// is made and cached on first call, so walking up climbs the filesystem one level at a
		// time.
		ResourceGroup retVal = super.getParent();
		if (retVal != null) {
			return retVal; 
		} else {
			super.setParent(new Directory(path.getParentFile()));
			return super.getParent();
		}
	}
	
	@Override
	public void	setParent(ResourceGroup _parent) {
		// Only the current parent is accepted; since getParent may create one, that parent counts
		// as current.
		if (_parent == getParent())
			return;
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setName(String _name) {
		// Renaming is refused; only the very same name object, compared by reference, passes.
		if (getName() != _name) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public PrintStream getOutputStream() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public InputStream getInputStream() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean exists() { return new java.io.File(this.toString()).exists(); }

	@Override
	public boolean delete() { return Helpers.delete(new java.io.File(this.toString())); }
	
	@Override
	public boolean create() {
		// An existing directory counts as success; mkdirs also makes any missing ancestor folders.
		if (exists())
			return true;
		return new java.io.File(this.toString()).mkdirs();
	}

	@Override
	public boolean copy(Resource resource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Resource create(syritec.io.ResourceName _resourceName) {
		// The name is copied and based at this directory. An existing node is returned as is;
		// otherwise a parentless File named after the last component is attached by set, which
		// builds any missing Directory nodes along the way.
		ResourceName resourceName = new ResourceName(_resourceName);
		resourceName.setBase(this);
		Resource resource = resourceName.get();
		if (resource == null) {
			resource = new File(resourceName.lastElement(), null);
			resourceName.set(resource);
		}
		return resource;
	}
	
	@Override
	public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup) { return true; }
}
