/*
 * Classpath resource as a leaf inside a tree of packages. Given a parent, the constructor parses
 * the name relative to that package, keeps its last component as the leaf name, and attaches
 * itself through the jar ResourceName, adding any Package nodes in between. Reading goes through
 * the system class loader, using a slash path built from the root package name and the path below
 * it. The resource is read-only: exists opens and closes a stream, and create only reports
 * existence.
 */
package syritec.io.jar;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractLeaf;

public class ClassResource extends AbstractLeaf<String, Resource, ResourceGroup> implements Resource {
	private static final long serialVersionUID = 1L;
	
	public ClassResource(String _name, Package _parent) {
		// With a parent, the name starts null and is set from the parsed name: "sub/Foo.class"
		// under package p becomes "Foo.class", attached under a package "sub".
		super((_parent == null) ? _name : null,
				null,
				Resource.class);
		if (_parent != null) {
			ResourceName name = new ResourceName(_parent, _name);
			this.setName(name.lastElement());
			name.set(this);
		}
	}
	
	@Override
	public String toString() {
		if (getParent() != null)
			return new ResourceName(this, 0).toString();
		else
			return getName();
	}
	
	
	@Override
	public String toString(String separator) {
		if (getParent() != null)
			return new ResourceName(this, 0).toString(separator);
		else
			return getName();
	}

	@Override
	public PrintStream getOutputStream() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public InputStream getInputStream() {
		// Clearing the base makes the name render as plain components below the root, such as
		// "sub/Foo.class".
		ResourceName rn = new ResourceName(getRoot(), this);
		rn.setBase(null);
		
		// A leading "package " prefix is dropped and dots become slashes: root "com.x" gives
		// "com/x/sub/Foo.class".
		String resourceString = getRoot().toString();
		if (resourceString.startsWith("package "))
			resourceString = resourceString.replaceFirst("package ", "");
		resourceString = resourceString.replace(".", "/") + "/" + rn.toString();
		
		// The stream is null when the class loader finds nothing.
		return ClassLoader.getSystemResourceAsStream(resourceString);
	}


	@Override
	public boolean exists() {
		InputStream inputStream = getInputStream();
		if (inputStream != null) {
			try { inputStream.close(); } catch (IOException e) {}
			return true;
		} else
			return false;
	}


	@Override
	public boolean create() {
		// Nothing can be made here, so create reports whether the resource is already present.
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
