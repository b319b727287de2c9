package syritec.rdl;

import java.util.List;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;

/**
 * An object of the instance (dynamic) tree of a description.  It is also its own
 * static definition and its own lineage entry.
 */
public interface Dynamic extends Static, Indirect {
	interface Node extends syritec.tree.Node<String, Dynamic.Node, Dynamic.Branch> {
		Dynamic getDynamic();
		
		Location getLocation();
		
		/**
		 * @return the nearest enclosing unit, platform or map, or null.
		 */
		Dynamic.Branch getConcreteParent();
	}
	
	interface Branch extends Dynamic.Node, syritec.tree.Branch<String, Dynamic.Node, Dynamic.Branch> {
	}
	
	Dynamic.Node getDynamicNode();
	
	Indirect.Node getIndirectNode();
	
	Static.Node getStaticNode();
	
	Location getLocation();
	
	boolean isOpaque();
	
	boolean isResolved();
	
	boolean isProxyResolved();
	
	boolean typeMatch(Dynamic _dynamic);
	
	/**
	 * @return TRUE if unified, FALSE if incompatible (and logged), null if not known yet.
	 */
	Boolean unify(Dynamic _dynamic, ResolveTable resolveTable);
	
	Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue);
	
	Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue);
	
	@SuppressWarnings("rawtypes")
	void addDeclarationList(List declList);
	
	/**
	 * Resolves this object and everything below it.  Given a ResolveTable, it
	 * resolves into that table; given any other handler, it elaborates on its own
	 * and runs the finish checks.
	 * 
	 * @return false if resolving, finishing or the table's finish failed.
	 */
	boolean resolve(Handler handler, Config config, boolean map);
}
