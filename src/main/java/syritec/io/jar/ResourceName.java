/*
 * Jar variant of the resource name, which attaches nodes within a package tree. set climbs from
 * the base by the parent count, or goes to the root when the count is negative, and gives up with
 * false if that lands on no node. It then builds a Package for each missing middle component and
 * gives the node its parent at the last. create returns null when the new ClassResource could not
 * be attached.
 */
package syritec.io.jar;

import java.util.Iterator;

import syritec.io.Resource;
import syritec.io.ResourceGroup;

public class ResourceName extends syritec.io.ResourceName {
	private static final long serialVersionUID = 1L;

	public ResourceName(syritec.io.ResourceName other) {
		super(other);
	}
	
	public ResourceName() {
		super();
	}
	
	public ResourceName(Resource _base, int _parentCount) {
		super(_base, _parentCount);
	}
	
	public ResourceName(Resource _base, Resource _node) {
		super(_base, _node);
	}
	
	public ResourceName(Resource _base, String string) {
		super(_base, string);
	}

	@Override
	public boolean set(Resource _node) {
		Resource node = getBase();
		boolean retVal = false;
		
		if (getParentCount() >= 0) {
			for (int i = 0; i < getParentCount(); i++)
				node = node.getParent();
		} else
			node = node.getRoot();
		
		// A base with no parent and a parent count of 1, for example, leaves nothing to attach to.
		if (node == null)
			return false;

		ResourceGroup branch = (ResourceGroup)node;
		
		Iterator<String> i = iterator();
		while(i.hasNext()) {
			String name = i.next();
			if (i.hasNext()) {
				// A missing middle component gets a new Package under the current branch, and the
				// result turns true only when such a package was added.
				if (branch.get(name) == null) {
					branch = new Package(name, (Package)branch);
					retVal = true;
				} else
					branch = (ResourceGroup)branch.get(name);
			} else {
				_node.setParent(branch);
			}
		}
		return retVal;
	}

	@Override
	public Resource create() {
		Resource retVal = get();
		if (retVal != null)
			return retVal;
		// A parentless ClassResource keeps the last component as its name until set gives it a
		// parent.
		retVal = new ClassResource(lastElement(), null);
		set(retVal);
		// If set could not give it a parent, no usable resource exists and null is returned.
		return (retVal.getParent() == null) ? null : retVal;
	}
}
