/*
 * Java package seen as a read-only resource group. A package made from a java.lang.Package keeps
 * its full dotted name and uses the last segment as its node name. Its parents are built lazily
 * from the dotted prefix, each also holding a full name. Packages made from a name and parent hold
 * no dotted name and render through ResourceName instead. Only packages with a dotted name report
 * that they exist; every write operation throws.
 */
package syritec.io.jar;

import java.io.InputStream;
import java.io.PrintStream;

import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractBranch;

public class Package extends AbstractBranch<String, Resource, ResourceGroup> implements ResourceGroup {
	private static final long serialVersionUID = 1L;

	/**
	 * Non-null only for packages built from a dotted name, including parents made lazily from it.
	 */
	private String	packageName;
	
	public Package(String _name, Package _parent) {
		super(_name, _parent, -1, Resource.class, ResourceGroup.class);
		packageName = null;
	}
	
	public Package(java.lang.Package _package) {
		this(_package.getName());
	}

	private Package(String _packageName) {
		// "com.x.y" gets the node name "y"; a name with no dot keeps all of it, since lastIndexOf
		// gives -1.
		super(_packageName.substring(_packageName.lastIndexOf(".") + 1), null, -1, Resource.class, ResourceGroup.class);
		packageName = _packageName;
	}
	
	@Override
	public String	toString() {
		if (packageName != null)
			return packageName;
		else
			return new ResourceName(this, 0).toString();
	}
	
	@Override
	public String	toString(String separator) {
		if (packageName != null) {
			String retVal = packageName;
			if (separator != null)
				retVal = retVal.replace(".", separator);
			return retVal;
		} else
			return new ResourceName(this, 0).toString(separator);
	}
	
	@Override
	public syritec.io.ResourceName translate(syritec.io.ResourceName resourceName) {
		return new ResourceName(resourceName);
	}
	
	@Override
	public ResourceGroup getParent() {
		ResourceGroup retVal = super.getParent();
		// For "com.x.y" a parent "com.x" is made and cached, and asking that parent in turn gives
		// "com"; a name with no dot has no parent.
		if (retVal == null && packageName != null && packageName.lastIndexOf(".") != -1) {
			String parentString = packageName.substring(0, packageName.lastIndexOf("."));
			super.setParent(new Package(parentString));
			return super.getParent();
		} else
			return retVal;
	}
	
	@Override
	public void	setParent(ResourceGroup _parent) {
		if (_parent == getParent())
			return;
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setName(String _name) {
		// The same name object, or equal text, is accepted; any other name throws.
		if (getName() == _name)
			return;
		if (getName().equals(_name))
			return;
		throw new UnsupportedOperationException();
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
	public boolean exists() {
		// Only packages with a dotted name count as existing, so create also fails for packages
		// made from a name and parent.
		if (packageName != null)
			return true;
		else
			return false;
	}

	@Override
	public boolean create() {
		return exists();
	}

	@Override
	public boolean copy(Resource resource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete() {
		throw new UnsupportedOperationException();
	}

}
