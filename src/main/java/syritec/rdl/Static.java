package syritec.rdl;

import syritec.error.Location;

/**
 * A named definition, or a namespace holding them.
 */
public interface Static {
	interface Node extends syritec.tree.Node<String, Static.Node, Static.Branch> {
		Static getStatic();
		
		Location getLocation();
	}
	
	interface Branch extends Static.Node, syritec.tree.Branch<String, Static.Node, Static.Branch> {
	}
}
