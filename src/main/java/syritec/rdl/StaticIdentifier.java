/*
 * Names a node in the static tree as a relative path: a base node, a count of parent steps up from
 * it, and a list of names, plus a source location. The toString methods turn this into text. A
 * negative parent count makes the path absolute. Calling set walks the path, creating missing
 * namespaces on the way, and hangs the node on the last branch.
 */
package syritec.rdl;

import java.util.Iterator;
import java.util.List;

import syritec.error.Locatable;
import syritec.error.Location;
import syritec.tree.AbstractIdentifier;

public class StaticIdentifier extends AbstractIdentifier<String,Static.Node,Static.Branch> implements Locatable, Location {
    private static final long serialVersionUID = 1L;
    private final Location location;
    
    public StaticIdentifier(StaticIdentifier other) {
	super(other.getBase(), other.getParentCount(), Static.Branch.class, Static.Node.class);
	location = other.location;
	addAll(other);
    }
    
    public StaticIdentifier(Location _location) {
	super(Static.Branch.class, Static.Node.class);
	location = _location;
    }
    
    public StaticIdentifier(Static.Node _base, int _parentCount, Location _location) {
	super(_base, _parentCount, Static.Branch.class, Static.Node.class);
	location = _location;
    }
    
    public StaticIdentifier(Static.Node _base, Static.Node _node, Location _location) {
	super(_base, _node, Static.Branch.class, Static.Node.class);
	location = _location;
    }
    
    public StaticIdentifier(Static.Node _base, String string, Location _location) {
	super(_base, string, "::", null, Static.Branch.class,Static.Node.class);
	location = _location;
    }
    
    @Override
    public String toString() {
	return toString("::");
    }
    
    public String toString(String separator) {
	String idString = "";
	String component;
	for (String name : this) {
	    idString += separator + name;
	}
	
	// A negative count gives only the names, each prefixed by the separator, e.g. [a, b] gives
	// "::a::b".
	if (getParentCount() < 0)
	    return idString;
	
	if (getBase() == null)
	    return "NoBase" + separator + getParentCount() + idString;
	
	List<Static.Node> baseRootList = getBase().getRootList();
	String pathString = separator;
	
	Iterator<Static.Node> i = baseRootList.iterator();
	// Skips the first entry of the base's root list. If that list is [r, a, b], pathString becomes
	// "::a::b::".
	i.next();

	while (i.hasNext()) {
	    component = i.next().getName();
	    pathString +=  component;
	    pathString += separator;
	}
	        
	// With names [x] and count 2, the result is "::a::b::2::x".
	if (getParentCount() != 0)
	    return pathString + getParentCount() + idString;
	
	
	if (idString.equals(""))
	    return pathString;

	// Drops the trailing separator before appending the names, so count 0 gives "::a::b::x".
	return pathString.substring(0, pathString.length() - separator.length()) + idString;
    }
    
    /**
     * Unlike toString, this has no leading separator and no base part: [a, b] with "." gives
     * "a.b".
     */
    public String simpleString(String separator) {
	String retVal = "";
	
	boolean first = true;
	for (String name : this) {
	    if (!first) {
		retVal += separator;
	    }
	    
	    retVal += name;
	    first = false;
	}
	
	return retVal;
    }
    
    @Override
    public boolean set(Static.Node _node) {
	Static.Node node = getBase();
	boolean retVal = false;
	if (getParentCount() >= 0) {
	    for (int i = 0; i < getParentCount(); i++) {
		node = node.getParent();
	    }
	} else {
	    node = node.getRoot();
	}
	
	Static.Branch branch = (Static.Branch) node;
	
	// Walk the path, creating missing namespaces, and attach the node to the last branch.
	for (Iterator<String> i = iterator(); i.hasNext(); ) {
	    String name = i.next();
	    
	    // Every name but the last must be a branch. With no names, the node is never attached.
	    if (i.hasNext()) {
		if (branch.get(name) == null) {
		    branch = (Static.Branch) new Static_Namespace(name,branch, null, null).getStaticNode();
		    retVal = true;
		} else {
		    branch = (Static.Branch) branch.get(name);
		}
	    } else {
		_node.setParent(branch);
	    }

	}
	// True only if at least one namespace was created.
	return retVal;
    }
    
    public Location getLocation() { return location; }
}
