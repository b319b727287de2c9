package syritec.rdl;

import syritec.error.Location;
import syritec.util.Pair;

/**
 * A reference to a parameter, looked up through the scopes that enclose its base.
 */
public class ParamIdentifier extends DynamicIdentifier {
    private static final long serialVersionUID = 1L;
    
    public ParamIdentifier(ParamIdentifier other) {
	super(other);
    }
    
    public ParamIdentifier(Dynamic.Node _base, String target, Location _location) {
	super(_base, 0, _location);
	for (String name : target.split("\\."))
	    add(name);
    }
    
    /**
     * Looks the reference up in each enclosing scope of the base, innermost first.
     * 
     * @return the node found and, if it is a parameter, the scope it was found from;
     *         null if no scope has it.
     */
    public Pair<Dynamic.Node, Dynamic.Branch> getEnclosing() {
	for (Dynamic.Branch scope = getBase().getParent(); scope != null; scope = scope.getParent()) {
	    DynamicIdentifier scopeID = new DynamicIdentifier(scope, 0, getLocation());
	    scopeID.addAll(this);
	    Dynamic.Node node = scopeID.get();
	    if (node != null && node != getBase())
		return new Pair<Dynamic.Node, Dynamic.Branch>(node, node.getDynamic() instanceof Parameter ? scope : null);
	}
	return null;
    }
}
