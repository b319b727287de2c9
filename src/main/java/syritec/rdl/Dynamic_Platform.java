/*
 * Models a platform node in the dynamic tree and builds its members from parsed declaration lists.
 * addDeclarationList attaches typed members, nested arrays and connection entries under this node,
 * and only records duplicate member names. finish later logs those duplicates and checks where the
 * platform sits and whether it has a language. isLeafPlatform and isRootPlatform cache scans of
 * the children, and childrenModified clears those caches whenever the tree changes. typeMatch
 * compares two platforms member by member, in order.
 */
package syritec.rdl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.FileRange;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;
import syritec.util.Triple;

public class Dynamic_Platform extends AbstractDynamic implements Proxy {
	protected Dynamic_Platform proxy;
	
	private Boolean isLeafPlatform = null, isRootPlatform = null;
	
	private List<Pair<String, Location>> duplicateMembers = null;
	
	/**
	 * A null initialCapacity is passed to the superclass as -1.
	 */
	public Dynamic_Platform(String _name, Dynamic.Branch _parent,
			Integer initialCapacity, Location _location, Indirect.Branch _original) {
		super(_name, _parent, initialCapacity == null ? -1 : initialCapacity, _location, _original, null);
	}
	
	/**
	 * Unlike the public constructors, this one passes a null capacity straight to the superclass.
	 */
	protected Dynamic_Platform(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, null, _location, _original, null);
	}
	
	public Dynamic_Platform(String _name, Static.Branch _parent,
			Integer initialCapacity, Location _location, Indirect.Branch _original) {
		super(_name, _parent, initialCapacity == null ? -1 : initialCapacity, _location, _original, null);
	}


	@Override
	@SuppressWarnings("unchecked")
	public void addDeclarationList(List declList) {
		
		for (Object declaration : declList) {
			Dynamic dynamic = null;
			// Holds the latest Triple so that a following connection list knows which field and
			// bounds it belongs to.
			Triple<String, Location, List<Parameter>> lastDecl = null;
			

			if (declaration instanceof Dynamic) {
				((Dynamic) declaration).getDynamicNode().setParent(
						( Dynamic.Branch) getDynamicNode());
				continue;
			}

			for (Object element : ( List) declaration) {
				if (element instanceof Dynamic) {
					dynamic = ( Dynamic) element;
					continue;
				}

				if (element instanceof Pair) {
					Pair pair = ( Pair) element;

					if ((( Dynamic.Branch) getDynamicNode())
							.get(pair.a) != null) {
						if (duplicateMembers == null)
							duplicateMembers = new Vector<Pair<String, Location>>();
						duplicateMembers.add(new Pair<String, Location>(
								( String) pair.a, ( Location) pair.b));
						continue;
					}

					// A plain name gets its own copy of the current type, attached under this
					// platform.
					dynamic.copy(( String) pair.a, ( Dynamic.Branch) getDynamicNode(),
							dynamic.isOpaque(), ( Location) pair.b, 
							( Indirect.Branch) dynamic.getIndirectNode(), true);
					continue;
				}

				if (element instanceof Triple) {
					lastDecl = ( Triple) element;

					if ((( Dynamic.Branch) getDynamicNode())
							.get(lastDecl.a) != null) {
						if (duplicateMembers == null)
							duplicateMembers = new Vector<Pair<String, Location>>();
						duplicateMembers.add(new Pair<String, Location>(
								lastDecl.a, lastDecl.b));
						continue;
					}

					// A Triple with no bounds list behaves like a plain name.
					if (lastDecl.c == null) {
						dynamic.copy(lastDecl.a, ( Dynamic.Branch) getDynamicNode(),
								dynamic.isOpaque(), lastDecl.b, 
								( Indirect.Branch) dynamic.getIndirectNode(), true);
						continue;
					}

					Dynamic.Node curr = null;
					// Arrays are wrapped from the innermost bound outward. For bounds [A, B], the
					// loop first builds Array(B, type) and then Array(A, Array(B, type)), so the
					// outermost node is the one named and attached.
					for (int i = lastDecl.c.size() - 1; i >= 0; i--) {
						curr = new syritec.rdl.Dynamic_Array(null, null, lastDecl.b,
								null, lastDecl.c.get(i), i == lastDecl.c.size()
										- 1 ? dynamic : curr
										.getDynamic()).getDynamicNode();
					}

					curr.setName(lastDecl.a);
					curr.setParent(( Dynamic.Branch) getDynamicNode());
					continue;
				}

				if (element instanceof List) {
					// A Dynamic_Link type takes a plain list of terminals. Any other type takes a
					// list of (terminal, link) pairs.
					if (dynamic instanceof Dynamic_Link)
						processExplicitConnection(lastDecl.a,
								lastDecl.c, (List<DynamicIdentifier>) element);
					else
						processTerminalConnectionList(lastDecl.a,
								lastDecl.c, (List< Pair<DynamicIdentifier, DynamicIdentifier>>) element);
					continue;
				}
			}
		}
	}
	
	/**
	 * The terminals list must not be empty, because its first location seeds the merged range. The
	 * link identifier is fieldName followed by one "[index#i]" entry per bound, and one connection
	 * is created for each terminal.
	 */
	private void processExplicitConnection(String fieldName, List<Parameter> boundList, List<DynamicIdentifier> terminals) {
		
		/* This is an explicit connection,
		 * we should make the connection
		 */
		
		FileRange fileRange = new FileRange(( FileRange ) terminals.get(0).getLocation());
		for (DynamicIdentifier dynamicID : terminals)
			fileRange.merge(( FileRange ) dynamicID.getLocation());

		DynamicIdentifier linkID = new DynamicIdentifier(fileRange);
		linkID.add(fieldName);
		
		if (boundList != null)
			for (int i = 0; i < boundList.size(); i++)
				linkID.add("[index#" + i + "]");
		
		for (DynamicIdentifier dynamicID : terminals)
			new Dynamic_PlatformConnection(( Dynamic.Branch) getDynamicNode(), linkID, dynamicID, linkID.getLocation(), null);
	}
	
	/**
	 * Each pair connects link pair.b to a terminal built under fieldName. index counts every
	 * position, including null entries, so terminal numbers follow list positions: the third entry
	 * is always terminal#2.
	 */
	private void processTerminalConnectionList(String fieldName, List<Parameter> boundList, List< Pair<DynamicIdentifier, DynamicIdentifier>> connList) {
		
		int index = 0;
		for (Pair<DynamicIdentifier, DynamicIdentifier> pair : connList) {
			
			if (pair == null) {
				index++;
				continue;
			}
			
			/* Variable declaration */
			
			DynamicIdentifier link = pair.b, terminal;
			
			/* Start parsing */
			
			if (pair.a != null) {
				// Parse terminal identifier
				
				terminal = new DynamicIdentifier(pair.a);
					
				// Example with one bound and a terminal of ["[index#0]", "[index#1]"]: the scan
				// stops after i=0, finds no field name, and because entry 1 is an index it inserts
				// "terminal#k" there, giving [index#0].terminal#k.[index#1].
				if (boundList != null) {
					/* Scan the leading entries up to the bounds count;
					 * if none of them is a field name, insert the
					 * terminal name at the next index position,
					 * or append it at the back.
					 */
					boolean terminalFound = false;
					int i;
					// The loop still increments i when it finds a field name. So i is only
					// meaningful when terminalFound stays false.
					for (i = 0; i < boundList.size() && !terminalFound && i < terminal.size(); i++)
						if (!terminal.get(i).startsWith("[index#")) {
							terminalFound = true;
						}
					if (!terminalFound) {
						/* Check if we need to add it in the next
						 * index position
						 */
						if (i < terminal.size()) {
							/* If it's an index,
							 * add it in this position
							 */
							
							if (terminal.get(i).startsWith("[index#"))
								terminal.add(i, "terminal#" + index);
						} else {
							/* Else, add it at the back */
							terminal.add("terminal#" + index);
						}
					}
				
				} else {
					/* Do a similar process to the one before
					 * when there is no bounds list
					 */
					boolean terminalFound = false;
					// With no bounds, an identifier made only of index entries gets its terminal
					// name at the front.
					for (int i = 0; !terminalFound && i < terminal.size(); i++)
						if (!terminal.get(i).startsWith("[index#"))
							terminalFound = true;
					if (!terminalFound)
						terminal.add(0, "terminal#" + index);
				}
			} else {
				/* This is implicit synthesis:
				 * 
				 * fieldName.[index#0].[index#1]. ... .terminal#index
				 */
				terminal = new DynamicIdentifier((Location) null);	
				
				// Add index arguments
				if (boundList != null)
					for (int i = 0; i < boundList.size(); i++)
						terminal.add("[index#" + i + "]");
				terminal.add("terminal#" + index);
			}
			
			// fieldName is always prepended last, so it ends up as the first entry in both the
			// explicit and the implicit case.
			terminal.add(0, fieldName);
			
			new Dynamic_PlatformConnection(( Dynamic.Branch) getDynamicNode(), link, terminal, link.getLocation(), null);
			
			index++;
		}
	}

	public Dynamic copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		
		// The new platform is sized to this node's current child count. The duplicateMembers list
		// object is shared with the copy, not copied.
		Dynamic_Platform retVal = new Dynamic_Platform(_name, _parent, ((Dynamic.Branch)getDynamicNode()).size(),
				_location, _original);
		
		retVal.duplicateMembers = duplicateMembers;
		
		childCopy(retVal, byValue);
		return retVal;
	}

	public Dynamic copy(String _name, Static.Branch _parent, boolean _isAlias,
			boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		
		Dynamic_Platform retVal = new Dynamic_Platform(_name, _parent, ((Dynamic.Branch)getDynamicNode()).size(),
				_location, _original);
		
		retVal.duplicateMembers = duplicateMembers;

		childCopy(retVal, byValue);
		return retVal;
	}

	/**
	 * Result is cached until childrenModified resets it. A node with no children counts as a leaf.
	 * Otherwise the platform is a leaf only if no child platform is found, directly or inside
	 * arrays.
	 */
	public boolean isLeafPlatform() {
		if (isLeafPlatform == null)
			if (getDynamicNode().isLeaf())
				isLeafPlatform = true;
			else
				isLeafPlatform = !containsClass(( Dynamic.Branch) getDynamicNode(),
						Dynamic_Platform.class);

		return isLeafPlatform;
	}
	
	/**
	 * A platform is a root when it has no Terminal member, directly or inside arrays. The result
	 * is cached like isLeafPlatform.
	 */
	public boolean isRootPlatform() {
		if (isRootPlatform == null)
			isRootPlatform = !containsClass(( Dynamic.Branch) getDynamicNode(),
					Terminal.class);
		return isRootPlatform;
	}

	@SuppressWarnings("unchecked")
	private boolean containsClass(Dynamic.Branch branch, Class xClass) {
		for (Map.Entry<String, Dynamic.Node> entry : branch)
			if (xClass.isInstance(entry.getValue().getDynamic()))
				return true;
			else if (entry.getValue().getDynamic() instanceof Dynamic_Array &&
					containsClass(( Dynamic.Branch) entry.getValue(), xClass))
				return true;
		return false;
	}

	@Override
	protected boolean finish(ResolveTable resolveTable) {

		// A proxy skips all platform checks and only runs the superclass finish.
		if (isProxy())
			return super.finish(resolveTable);

		boolean retVal = true;

		/* Log found duplicate members */

		if (duplicateMembers != null) {
			for (Pair<String, Location> pair : duplicateMembers)
				resolveTable.log(new DefaultMessage(pair.b,
						new UnresolvedMessageClass("DuplicateField"), pair.a,
						getDynamicNode().getLocation()));
			retVal = false;
			// Cleared after logging, so a later call to finish does not report the same duplicates
			// again.
			duplicateMembers = null;
		}
		
		/* Check parent, if any */

		Dynamic.Branch concreteParent = getDynamicNode().getConcreteParent();
		
		if (concreteParent != null) {
			
			// The concrete parent of a platform must be another platform or a map.
			if (!( concreteParent.getDynamic() instanceof Dynamic_Platform) &&
					!( concreteParent.getDynamic() instanceof Dynamic_Map)) {
				resolveTable.log(new DefaultMessage(
						getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PluginInconsistentParentClass"),
						concreteParent.getDynamic().getClass()));
				retVal = false;
			}
			
			Dynamic.Branch concreteGrandParent = concreteParent.getConcreteParent();
			
			// A map parent is accepted only at the top, meaning the map itself has no concrete
			// parent.
			if (concreteParent.getDynamic() instanceof Dynamic_Map &&
					concreteGrandParent != null) {
				
				resolveTable.log(new DefaultMessage(
						getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PlatformMapGrandparent")));
				
				retVal = false;
			}
		}
		
		/* Check language presence */

		if (getLanguage() == null)
			resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(),
					new UnresolvedMessageClass("PlatformLanguage")));

		/* Effectively finish */

		if (!super.finish(resolveTable))
			retVal = false;

		return retVal;
	}
	
	/* When the object tree is modified,
	 * we must discard stored results for previously
	 * determined value type
	 */

	@Override
	@SuppressWarnings("unchecked")
	void childrenModified() {
		// Clears both cached scans so the next query re-examines the changed children.
		isLeafPlatform = null;
		isRootPlatform = null;
		
		// For a resolved platform, the indirect node is detached from its parent, and its children
		// are reattached to that former parent. The entries are copied into a Vector first, so the
		// loop walks a fixed list even if setParent changes the branch.
		if (isResolved() && getIndirectNode() != null) {
			
			Indirect.Branch parent = getIndirectNode().getParent();
			getIndirectNode().setParent(null);
			
			if (getIndirectNode() instanceof Indirect.Branch)
				for (Map.Entry< String, Indirect.Node> entry : new Vector< Map.Entry< String,Indirect.Node>>(( Collection) (( Indirect.Branch) getIndirectNode()).entrySet())) 
					entry.getValue().setParent(parent);	
		}
		
		super.childrenModified();
	}
	
	public boolean typeMatch(Dynamic _dynamic) {
		if (!(_dynamic instanceof Dynamic_Platform))
			return false;

		// namedMatch returning null means the name check did not decide the match, and the
		// structural comparison continues.
		Boolean named = namedMatch(_dynamic);
		if (named != null && !named)
			return false;

		Dynamic_Platform platform = ( Dynamic_Platform) _dynamic;

		/* If the other side is a reference to our own definition */

		if (platform instanceof Dynamic_PlatformIndirect) {
			StaticIdentifier staticID = ((Dynamic_PlatformIndirect) platform)
					.getTargetID().b;

			if (staticID == null || getIndirectNode() == null)
				return false;

			if (staticID.get() == getIndirectNode().getRoot().getIndirect()
					.getStaticNode())
				return true;

			return false;
		}

		// Both child lists are walked in step. A missing partner, a different key at the same
		// position, or a child type mismatch all fail, so members must match in name, order and
		// type.
		Pair.Iterator<Map.Entry<String, Dynamic.Node>, Map.Entry<String, Dynamic.Node>> i
			= new Pair.Iterator<Map.Entry<String, Dynamic.Node>,
								Map.Entry<String, Dynamic.Node>>( new UnifyFilter<String, Dynamic.Node>(( Dynamic.Branch) getDynamicNode()), 
										new UnifyFilter<String, Dynamic.Node>(( Dynamic.Branch) platform.getDynamicNode()));

		Pair<Map.Entry<String, Dynamic.Node>, Map.Entry<String, Dynamic.Node>> pair;

		while (i.hasNext()) {
			pair = i.next();

			if (pair.a == null || pair.b == null)
				return false;

			if (!pair.a.getKey().equals(pair.b.getKey()))
				return false;

			if (!pair.a.getValue().getDynamic().typeMatch(pair.b.getValue().getDynamic()))
				return false;
		}

		return true;
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		// Platforms never unify; this always returns false.
		return false;
	}

	/**
	 * Returns the child named "language" only when it is a Dynamic_External, otherwise null.
	 * finish relies on this for its language check.
	 */
	public Dynamic_External getLanguage() {
		Dynamic.Node node = ((Dynamic.Branch)getDynamicNode()).get("language");

		if (node != null && node.getDynamic() instanceof Dynamic_External)
			return ( Dynamic_External) node.getDynamic();

		return null;
	}

	/**
	 * Same lookup as getLanguage, for any member name.
	 */
	public Dynamic_External getPlugin(String name) {
		Dynamic.Node node = ((Dynamic.Branch)getDynamicNode()).get(name);

		if (node != null && node.getDynamic() instanceof Dynamic_External)
			return ( Dynamic_External) node.getDynamic();

		return null;
	}

	void setProxy(Dynamic_Platform _proxy) {
		proxy = _proxy;
	}

	public Dynamic_Platform getProxy() {
		return proxy;
	}

	public boolean isProxy() {
		// Always false here, so finish always runs the full platform checks for this class.
		return false;
	}
}
