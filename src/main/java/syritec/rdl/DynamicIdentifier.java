package syritec.rdl;

import java.util.List;
import java.util.Map;

import syritec.error.Locatable;
import syritec.error.Location;
import syritec.tree.AbstractIdentifier;

public class DynamicIdentifier extends AbstractIdentifier<String,Dynamic.Node,Dynamic.Branch> implements Locatable, Location {
    private static final long serialVersionUID = 1L;
    private final Location location;
    
    public DynamicIdentifier(DynamicIdentifier other) {
	super(other.getBase(), other.getParentCount(), Dynamic.Branch.class, Dynamic.Node.class);
	location = other.location;
	addAll(other);
    }
    
    public DynamicIdentifier(Location _location) {
	super(Dynamic.Branch.class, Dynamic.Node.class);
	location = _location;
    }
    
    public DynamicIdentifier(Dynamic.Node _base, int _parentCount, Location _location) {
	super(_base, _parentCount, Dynamic.Branch.class, Dynamic.Node.class);
	location = _location;
    }
    
    public DynamicIdentifier(Dynamic.Node _base, Dynamic.Node _node, Location _location) {
	super(_base, _node, Dynamic.Branch.class, Dynamic.Node.class);
	location = _location;
    }
    
    /**
     * Finds the node, as AbstractIdentifier does; a name "parameter#i", "port#i" or
     * "terminal#i" that is not a child's name stands for the i-th parameter ('$' name),
     * port or terminal child, counted as ResolveTable's positional keys count them.
     */
    @Override
    public Dynamic.Node get() {
	Dynamic.Node node = getBase();
	if (getParentCount() >= 0) {
	    for (int i = 0; i < getParentCount(); i++)
		node = node.getParent();
	} else
	    node = node.getRoot();
	
	for (String name : this) {
	    if (!(node instanceof Dynamic.Branch))
		return null;
	    Dynamic.Node child = ((Dynamic.Branch) node).get(name);
	    node = (child != null ? child : positional((Dynamic.Branch) node, name));
	}
	return node;
    }
    
    private static Dynamic.Node positional(Dynamic.Branch branch, String name) {
	int hashIndex = name.indexOf('#');
	if (hashIndex < 0)
	    return null;
	String kind = name.substring(0, hashIndex);
	int index;
	try {
	    index = Integer.parseInt(name.substring(hashIndex+1));
	} catch (NumberFormatException e) {
	    return null;
	}
	
	for (Map.Entry<String,Dynamic.Node> entry : branch) {
	    Dynamic dynamic = entry.getValue().getDynamic();
	    boolean counted;
	    if (kind.equals("parameter"))
		counted = dynamic instanceof Parameter && entry.getKey().charAt(0) == '$';
	    else if (kind.equals("port"))
		counted = dynamic instanceof Port;
	    else if (kind.equals("terminal"))
		counted = dynamic instanceof Terminal;
	    else
		return null;
	    // A parameter takes a port or terminal position without ever being given its key.
	    if (counted && index-- == 0)
		return (kind.equals("parameter") || !(dynamic instanceof Parameter)) ? entry.getValue() : null;
	}
	return null;
    }
    
    /**
     * A stable string: the path of the base from its root (the base climbed by the
     * parent count), then the names.  It does not depend on the base's children.
     */
    @Override
    public String toString() {
	return toString(".");
    }
    
    public String toString(String separator) {
	String idString = getIDString(separator);
	
	if (getBase() == null)
	    return "NoBase" + separator + getParentCount() + idString;
	
	List<Dynamic.Node> baseRootList = getBase().getRootList();
	int end = (getParentCount() < 0 ? 1 : Math.max(1, baseRootList.size() - getParentCount()));
	
	String pathString = null;
	for (Dynamic.Node node : baseRootList.subList(0, end)) {
	    if (pathString == null)
		pathString = node.getName();
	    else
		pathString += separator + node.getName();
	}
	
	return pathString + idString;
    }
    
    /**
     * @return the names, each preceded by the separator.
     */
    public String getIDString(String separator) {
	String idString = "";
	for (String name : this) {
	    idString += separator + name;
	}
	return idString;
    }
    
    public Location getLocation() { return location; }
}
