/*
 * Path-like name made of string components, read relative to a base resource and a count of parent
 * steps. The string constructor splits on "/" with ".." as the parent marker. toString renders the
 * name either bare, or as parent markers and components, or as a full path rooted at the base's
 * root, whose own rendering comes first. Binding a node to a name is left to the file and jar
 * subclasses, which override set and create.
 */
package syritec.io;

import java.util.Iterator;
import java.util.List;

import syritec.tree.AbstractIdentifier;

public class ResourceName extends AbstractIdentifier<String, Resource, ResourceGroup> {
	private static final long serialVersionUID = 1L;

	public ResourceName(ResourceName other) {
		super(other.getBase(), other.getParentCount(), ResourceGroup.class, Resource.class);
		addAll((List<String>)other);
	}
	
	public ResourceName() {
		super(ResourceGroup.class, Resource.class);
	}
	
	public ResourceName(Resource _base, int _parentCount) {
		super(_base, _parentCount, ResourceGroup.class, Resource.class);
	}
	
	public ResourceName(Resource _base, Resource _node) {
		super(_base, _node, ResourceGroup.class, Resource.class);
	}
	
	public ResourceName(Resource _base, String string) {
		// Backslashes become "/" first, so "a\b" and "a/b" parse to the same components.
		super(_base, string.replace("\\", "/"), "/", "..", ResourceGroup.class, Resource.class);
	}

	@Override
	public String toString() { return toString(null); }
	
	public String toString(String separator) {
		String actualSeparator = separator;
		if (separator == null)
			actualSeparator = "/";
		
		String idString = "";
		String parentString = "";
		
		// Components are joined with a leading separator each, which is then cut off: [a, b] gives
		// "a/b".
		for (String component : this) {
			idString += actualSeparator + component;
		}
		if (this.size() > 0)
			idString = idString.substring(1);
		
		// A negative parent count returns only the components, with no parent markers or base
		// path.
		if (getParentCount() < 0)
			return idString;
		
		// Parent count 2 with [a, b]: the loop adds "../" once and the next step adds "../",
		// giving "../../a/b"; with no components the last marker has no separator, giving "../..".
		for (int i = 0; i < getParentCount() - 1; i++)
			parentString += ".." + actualSeparator;
		if (getParentCount() != 0)
			parentString += idString.equals("") ? ".." : ".." + actualSeparator;
		
		// Without a base, the name stays relative.
		if (getBase() == null)
			return parentString + idString;
		
		List<Resource> baseRootList = getBase().getRootList();
		
		String pathString = "";
		Iterator<Resource> i = baseRootList.iterator();
		// The first entry of the root list is skipped, because the root's own rendering is put in
		// front below.
		i.next();
		while (i.hasNext()) {
		    String component = i.next().getName();
		    pathString += component + actualSeparator;
		}
		// the root renders itself with the caller's separator (null keeps its native form)
		pathString = getBase().getRoot().toString(separator) + actualSeparator + pathString;
		
		// With a path prefix "R/x/": id "a" gives "R/x/a", and an empty id drops the trailing
		// separator to give "R/x"; a non-zero parent count puts the parent markers between prefix
		// and id.
		if (getParentCount() != 0)
			return pathString + parentString + idString;
		else
			if (idString.equals(""))
				return pathString.substring(0, pathString.length() - 1);
			else
				return pathString + idString;
	}


	/**
	 * Unsupported here; the file and jar subclasses override set and create.
	 */
	@Override
	public boolean set(Resource _node) { throw new UnsupportedOperationException(); }
	
	public Resource create() { throw new UnsupportedOperationException(); }

}
