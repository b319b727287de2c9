package syritec.rdl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Triple;

/**
 * While resolving a behavioral component, we need to map trigger addresses to trigger objects.  Trigger addresses represent
 * unresolved portions of an object tree.  Once resolved, the trigger objects finish resolving themselves.
 */
public class ResolveTable implements Handler {
    /**
     * Triggers indexed by location ID strings
     */
    private Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> proxyTable = new HashMap<String,List<Triple<Dynamic,Set<String>,Boolean>>>();
    private Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> existsTable = new HashMap<String,List<Triple<Dynamic,Set<String>,Boolean>>>();
    private Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> completeTable = new HashMap<String,List<Triple<Dynamic,Set<String>,Boolean>>>();
    
    /**
     * Triggers dependent on resolution of another trigger - when the second trigger is resolved,
     * these triggers can be rescheduled.
     */
    private Map<String,List<Dynamic>> childTable =
	new HashMap<String,List<Dynamic>>();
    
    /**
     * For each trigger, the list of keys under which it is registered.
     */
    private Map<Object,List<String>> keyMap =
	new IdentityHashMap<Object,List<String>>();
    
    /**
     * Checks run during finish, after all unresolved triggers have been reported.
     */
    private Set<LateFinish> lateFinishList = new HashSet<LateFinish>();
    
    private Config config;
    private final Handler handler;
    private final boolean map;
    
    /**
     * Interface for late finish operations.  Done immediately after the standard
     * unresolved trigger checks.
     */
    interface LateFinish {
	public boolean lateFinish(ResolveTable table);
    }
    
    /**
     * Create a new, empty resolve table.
     */
    public ResolveTable(Handler _handler, Config _config, boolean _map) {
	config = _config;
	handler = _handler;
	map = _map;
    }
    
    /**
     * Tests whether the Dynamic object pointed to by the trigger has reached
     * the given stage (proxy-resolution, existence or complete).
     * 
     * @return the pointed to object if the stage is reached, null otherwise.
     */
    public Dynamic test(DynamicIdentifier trigger, Stage stage) {
	// Test for existence
	Dynamic.Node node = trigger.get();
	// Exists needs only the node to be present; Proxy and Complete also need the matching
	// resolution flag.
	if (node == null)
	    return null;
	
	// Complete and proxy stages also require the matching resolution state.
	if( stage.equals(Stage.Complete) )
	    return ( node.getDynamic().isResolved() ? node.getDynamic() : null );
	else if( stage.equals(Stage.Proxy) ) 
	    return ( node.getDynamic().isProxyResolved() ? node.getDynamic() : null );
	
	return node.getDynamic();
    }
    
    /**
     * Trigger is no longer useful at any stage; clean up any entries in any tables
     * that reference this particular trigger.
     * 
     * @param result -- trigger to remove.
     */
    public void kill(Dynamic result) {
	// Everything under result is dropped with it.
	if (result.getDynamicNode() instanceof Dynamic.Branch)
	    for (Map.Entry<String,Dynamic.Node> child : (Dynamic.Branch) result.getDynamicNode())
		kill(child.getValue().getDynamic());
	
	// Look up triggers for result.
	List<String> keyList = keyMap.get(result);
	
	if (keyList == null)
	    return;
	
	for (String key : keyList) { //iterate over list of keys
	    
	    List<Triple<Dynamic,Set<String>,Boolean>> triggerList = proxyTable.get(key);
	    if (triggerList != null) {
		Iterator<Triple<Dynamic,Set<String>,Boolean>> i = triggerList.iterator();
		while (i.hasNext()) {
		    // Matching is by identity, as in keyMap, so a different trigger that is equal by
		    // equals() is kept.
		    if (i.next().a == result)
			i.remove();
		}
		
		// Empty lists are removed so that finish never sees a key with nothing pending.
		if (triggerList.size() < 1) {
		    proxyTable.remove(key);
		}
	    }
	    
	    triggerList = existsTable.get(key);
	    if (triggerList != null) {
		Iterator<Triple<Dynamic,Set<String>,Boolean>> i = triggerList.iterator();
		while (i.hasNext()) {
		    if (i.next().a == result)
			i.remove();
		}
		
		if (triggerList.size() < 1) {
		    existsTable.remove(key);
		}
	    }
	    
	    triggerList = completeTable.get(key);
	    if (triggerList != null) {
		Iterator<Triple<Dynamic,Set<String>,Boolean>> i = triggerList.iterator();
		while (i.hasNext()) {
		    if (i.next().a == result)
			i.remove();
		}
		
		if (triggerList.size() < 1) {
		    completeTable.remove(key);
		}
	    }
	    
	    List<Dynamic> childList = childTable.get(key);
	    if (childList != null) {
		Iterator<Dynamic> i = childList.iterator();
		while (i.hasNext()) {
		    Dynamic child = i.next();
		    if (child == result)
			i.remove();
		}
		
		if (childList.size() < 1) {
		    childTable.remove(key);
		}
	    }
	    
	} // now we are done, as that was last key.
    }
    
    /**
     * Common code for proxy, exists and complete scheduling.
     * 
     * @param trigger -- identifier of the awaited object
     * @param result -- object to resolve
     * @param stage -- must be proxy, exists, or complete
     * @param doTest -- whether to test the trigger before scheduling.
     * @return the awaited object if already satisfied, null if scheduled.
     */
    public Dynamic schedule
    (DynamicIdentifier trigger, Dynamic result, Set<String> markSet, Stage stage,
     boolean general, boolean doTest) 
    {
	// Skip test, if not requested.
	if (doTest) {
	    Dynamic retVal = test(trigger, stage);
	    if (retVal != null)
		return retVal;
	}
	
	// Insert new BaseKey.
	DynamicIdentifier copy = new DynamicIdentifier(trigger);
	copy.rootBase();
	String key = copy.toString();
	
	// Determine proper table for this transaction.
	Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> table;
	switch (stage) {
	case Proxy:
	    table = proxyTable;
	    break;
	case Exists:
	    table = existsTable;
	    break;
	case Complete:
	    table = completeTable;
	    break;
	default:
	    return null; //hrm, that shouldnt have happened!
	}
	
	// Ensure list
	List<Triple<Dynamic,Set<String>,Boolean>> triggerList = table.get(key);
	if (triggerList == null) {
	    triggerList = new Vector<Triple<Dynamic,Set<String>,Boolean>>(1);
	    table.put(key, triggerList);
	}
	
	// Add trigger to TriggerList
	triggerList.add(new Triple<Dynamic,Set<String>,Boolean>(result,markSet,general));
	
	// Create a list to hold key, for this result --
	List<String> keyList = keyMap.get(result);
	if (keyList == null) {
	    keyList = new Vector<String>(1);
	    keyMap.put(result, keyList);
	}
	
	// Add new key to list.
	keyList.add(key);
	
	return null;	
    }
    
    /**
     * Registers the element as a child trigger of its nearest unresolved ancestor.
     * These "Child" triggers will be restarted after the ancestor completes.
     * 
     * @return true if an unresolved ancestor was found.
     */
    public boolean newChild(Dynamic child) {
	Dynamic.Node parent = child.getDynamicNode().getParent();
	if (parent == null)
	    return false;
	
	do {
	    // Only the nearest unresolved ancestor gets the child; resolved ancestors are skipped, and
	    // false means every ancestor is resolved.
	    if (!parent.getDynamic().isResolved()) {
		String key = parent.getLocation().toString();
		
		// Add the child to the childTable
		
		List<Dynamic> childList = childTable.get(key);
		if (childList == null) {
		    childList = new Vector<Dynamic>();
		    childTable.put(key, childList);
		}
		
		childList.add(child);
		
		List<String> keyList = keyMap.get(child);
		if (keyList == null) {
		    keyList = new Vector<String>(1);
		    keyMap.put(child, keyList);
		}
		
		keyList.add(key);
		
		return true;
	    }
	    
	    parent = parent.getParent();
	} while (parent != null);
	
	// loop did not find a match -- get out now.
	return false;
    }
    
    /**
     * Executes any pending triggers on stage=="proxy" after the completion of a
     * proxy resolution attempt.
     * 
     * @param trigger -- exactly what was resolved
     */
    public boolean proxy(Dynamic trigger) {
	String locationKey = trigger.getDynamicNode().getLocation().toString();
	String positionKey = positionalKey(trigger);
	
	boolean retVal = true;
	
	// A trigger may have been scheduled under the location key or under the positional key, so
	// both are fired and neither check is skipped when the other fails.
	if (!trigger(locationKey, proxyTable)) {
	    retVal = false;
	}
	
	if (positionKey != null && !trigger(positionKey, proxyTable)) {
	    retVal = false;
	}
	
	return retVal;
    }
    
    /**
     * execute pending triggers on stage == exists, after the completion of an exist
     * test attempt.
     * 
     * @param trigger -- exactly what was resolved.
     */
    public boolean exists(Dynamic trigger) {
	String locationKey = trigger.getDynamicNode().getLocation().toString();
	String positionKey = positionalKey(trigger);
	
	boolean retVal = true;
	if (!trigger(locationKey, existsTable))
	    retVal = false;
	
	if (positionKey != null && !trigger(positionKey, existsTable))
	    retVal = false;
	
	return retVal;
    }

    /**
     * Execute pending triggers on stage == complete, after the completion of an
     * completed resolution attempt.  Also, clear the children of the component which
     * has been resolved, so that they can also be re-resolved.
     * 
     * @param trigger exactly what was completed.
     */
    public boolean complete(Dynamic trigger, Set<String> markSet, boolean general) {
	String locationKey = trigger.getDynamicNode().getLocation().toString();
	String positionKey = positionalKey(trigger);
	
	boolean retVal = true;
	
	// Complete triggers run before the children waiting on this object are restarted, for both the
	// location key and the positional key.
	if (!trigger(locationKey,completeTable))
	    retVal = false;
	
	triggerChild(locationKey, markSet, general);
	
	if (positionKey != null) {
	    if (!trigger(positionKey,completeTable))
		retVal = false;
	    
	    triggerChild(positionKey, markSet, general);
	}	    
	
	return retVal;
    }
    
    private void triggerChild(String key, Set<String> markSet, boolean general) {
	// The child list is read but stays in childTable; only each child's key list is trimmed.
	List<Dynamic> childList = childTable.get(key);
	if (childList != null) {
	    
	    for (Dynamic child : childList) {
		if (child instanceof AbstractDynamic) {
		    ((AbstractDynamic) child).resolve(this,markSet, false, general);
		} else {
		    // Identifiers and dynamic collections which have not yet been resolved do not have
		    // proxy resolution capability.
		    child.resolve(this, getConfig(), map);
		}
		
		
		List<String> keyList = keyMap.get(child);
		assert(keyList != null);
		
		keyList.remove(key);
		
		if (keyList.size() < 1)
		    keyMap.remove(child);
	    }
	}
    }
    
    private boolean trigger(String key, Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> table) {
	boolean retVal = true;
	// The list is taken out of the table before any trigger runs, so triggers that a resolve call
	// schedules again under the same key go into a fresh list and wait for the next call instead
	// of being run in this pass.
	List<Triple<Dynamic,Set<String>,Boolean>> triggerList = table.remove(key);
	if (triggerList != null) {
	    
	    // Every trigger under the key runs even after one fails; the result is false if any
	    // resolve call returned false.
	    for (Triple<Dynamic,Set<String>,Boolean> trigger : triggerList) {
		if (trigger.a instanceof AbstractDynamic) {
		    if (!((AbstractDynamic) trigger.a).resolve(this,trigger.b, true, trigger.c))
			retVal = false;
		} else {
		    // Identifiers and dynamic collections which have not yet been resolved do not have
		    // proxy resolution capability.
		    if (!trigger.a.resolve(this, getConfig(), map))
			retVal = false;
		}
		
		// Each trigger that has run drops this key from its key list, and the trigger leaves
		// keyMap once no keys remain.
		List<String> keyList = keyMap.get(trigger.a);
		assert(keyList != null);
		
		keyList.remove(key);
		
		if (keyList.size() < 1)
		    keyMap.remove(trigger.a);
	    }
	}
	
	return retVal;
    }
    
    private String positionalKey(Dynamic trigger) {
	// Positional keys let a trigger that names a parameter, port or terminal by position match the
	// object found at that position. Null means no positional form applies: no parent, no actual,
	// no unit or platform, a name starting with "!", or the object not found among its siblings.
	if (trigger instanceof Parameter) {
	    if (trigger.getDynamicNode().getParent() != null) { 
		DynamicIdentifier paramID = new DynamicIdentifier((DynamicIdentifier) trigger.getDynamicNode().getLocation());
		
		// If this is a complex proxy-mapping, don't do anything.
		if (paramID.lastElement().startsWith("!"))
		    return null;
		
		// The key ends with the ID for the parameter that is about to be
		// removed.
		paramID.remove(paramID.size()-1);
		
		// The index counts only Parameter siblings whose key starts with '$', in iteration order;
		// the third such parameter gives "parameter#2".
		int index = 0;
		for (Map.Entry<String,Dynamic.Node> entry : trigger.getDynamicNode().getParent()) {				
		    if (entry.getValue().getDynamic() == trigger) {
			paramID.add("parameter#"+index);
			return paramID.toString();
		    }
		    if (entry.getValue().getDynamic() instanceof Parameter && 
			(entry.getKey().charAt(0) == '$'))
			index++;
		}
		
		return null;
	    }
	} else if (trigger instanceof Port) {
	    Port port = (Port) trigger;
	    if (port.getPortActual() == null)
		return null;
	    
	    Dynamic_Unit unit = port.getPortActual().getUnit();
	    if (unit != null) {
		// If this is a message, determine exactly which port was used to generate the trigger.
		Port rootPort = port;
		// A message or sub-port is counted by its root port, because only root ports are children
		// of the unit; the path from the root down to the sub-port is then appended after the
		// positional part.
		if (port instanceof Message && ((Message) port).getMessageNode() != null)
		    rootPort = (Port) ((Message) port).getMessageNode().getRoot().getMessage();
		
		// If this is a sub-port, ensure that rootPort points to the root port
		if (rootPort.getPortNode() != null)
		    rootPort = rootPort.getPortNode().getRoot().getPort();
		
		DynamicIdentifier portID = new DynamicIdentifier((DynamicIdentifier) rootPort.getDynamicNode().getLocation());
		portID.remove(portID.size()-1);
		
		// Only Port children are counted, so a unit holding a port, a non-port, then the root port
		// gives "port#1".
		int index = 0;
		for (Map.Entry<String,Dynamic.Node> entry : (Dynamic.Branch) unit.getDynamicNode()) {
		    if (entry.getValue().getDynamic() == rootPort) {
			portID.add("port#"+index);
			
			if (port == rootPort)
			    return portID.toString();
			else
			    return portID.toString() + 
			    new DynamicIdentifier(rootPort.getDynamicNode(), port.getDynamicNode(), null).getIDString(".");
		    }
		    if (entry.getValue().getDynamic() instanceof Port)
			index ++;
		}
		
		return null;
	    }
	} else if (trigger instanceof Terminal) {
	    Terminal terminal = (Terminal) trigger;

	    if (terminal.getTerminalActual() == null)
		return null;
	    
	    Dynamic_Platform platform = terminal.getTerminalActual().getPlatform();
	    if (platform != null) {
		Terminal rootTerminal = terminal;

		// If this is a sub-terminal, ensure that rootTerminal points to the root terminal
		if (rootTerminal.getTerminalNode() != null)
		    rootTerminal = terminal.getTerminalNode().getRoot().getTerminal();
		
		DynamicIdentifier terminalID = new DynamicIdentifier((DynamicIdentifier) rootTerminal.getDynamicNode().getLocation());
		terminalID.remove(terminalID.size()-1);
		
		// Counts only Terminal children of the platform, in iteration order, as done for ports.
		int index = 0;
		for (Map.Entry<String,Dynamic.Node> entry : (Dynamic.Branch) platform.getDynamicNode()) {
		    if (entry.getValue().getDynamic() == rootTerminal) {
			terminalID.add("terminal#"+index);
			
			if (terminal == rootTerminal)
			    return terminalID.toString();
			else
			    return terminalID.toString() + 
			    new DynamicIdentifier(rootTerminal.getDynamicNode(), terminal.getDynamicNode(), null).getIDString(".");
		    }
		    if (entry.getValue().getDynamic() instanceof Terminal)
			index ++;
		}
		
		return null;
	    }
	}
	
	return null;
    }
    
    /**
     * Exists entries are reported first, then complete entries, then the late checks; all of them
     * run even after one fails. Pending proxy triggers are not reported.
     */
    public boolean finish() {
	boolean retVal = true;
	
	for (Map.Entry<String, List<Triple<Dynamic,Set<String>,Boolean>>> entry : existsTable.entrySet()) {
	    if (!finish(entry, false))
		retVal = false;
	}
	
	for (Map.Entry<String, List<Triple<Dynamic, Set<String>,Boolean>>> entry : completeTable.entrySet()) {
	    if (!finish(entry, true))
		retVal = false;
	}
	
	// Late finish checks are held in a HashSet, so a check added twice runs once, and they run in
	// no set order.
	for (LateFinish lateFinish : lateFinishList) {
	    if (!lateFinish.lateFinish(this))
		retVal = false;
	}
	
	return retVal;
    }
    
    private boolean finish(Map.Entry<String, List<Triple<Dynamic,Set<String>,Boolean>>> entry, boolean complete) 
    {
	String messageClass = complete ? "UnresolvedTriggerComplete" : "UnresolvedTriggerExists";
	String arguments[] = {entry.getKey()};
	
	// Nicer names for positional port and terminal keys...
	int portOffset = entry.getKey().indexOf("port#");
	int terminalOffset = entry.getKey().indexOf("terminal#");
	
	// The offset minus one also drops the separator in front of "port#", and the "+5" skips
	// "port#" itself. The index ends at the first "." or "[" after it; anything from there is
	// passed as a third argument.
	if (portOffset >= 0) {
	    int dotIndex = entry.getKey().indexOf(".", portOffset);
	    int bracketIndex = entry.getKey().indexOf("[",portOffset);
	    
	    int endIndex;
	    
	    if (dotIndex < 0)
		endIndex = bracketIndex;
	    else if (bracketIndex < 0)
		endIndex = dotIndex;
	    else
		endIndex = Math.min(dotIndex, bracketIndex);
	    
	    arguments = new String[endIndex < 0 ? 2 : 3];
	    arguments[0] = entry.getKey().substring(0, portOffset-1);
	    arguments[1] = entry.getKey().substring(portOffset+5, endIndex < 0 ? entry.getKey().length() : endIndex);
	    
	    if (endIndex >= 0) {
		arguments[2] = entry.getKey().substring(endIndex);
		messageClass = "InvalidPortPositionSub";
	    } else
		messageClass = "InvalidPortPosition";
	    
	    // Change index to start from 1.
	    try {
		// The index is shown counting from 1, so "port#2" is reported as 3; text that is not an
		// integer is left as it was.
		arguments[1] = Integer.toString(Integer.parseInt(arguments[1]) + 1);
	    } catch (Exception e) {};
	}
	else if (terminalOffset >= 0) {
	    int dotIndex = entry.getKey().indexOf(".", terminalOffset);
	    int bracketIndex = entry.getKey().indexOf("[",terminalOffset);
	    
	    int endIndex;
	    
	    if (dotIndex < 0)
		endIndex = bracketIndex;
	    else if (bracketIndex < 0)
		endIndex = dotIndex;
	    else
		endIndex = Math.min(dotIndex, bracketIndex);
	    
	    arguments = new String[endIndex < 0 ? 2 : 3];
	    arguments[0] = entry.getKey().substring(0, terminalOffset-1);
	    // The "+9" skips "terminal#"; apart from that, the same split as for ports.
	    arguments[1] = entry.getKey().substring(terminalOffset+9, endIndex < 0 ? entry.getKey().length() : endIndex);
	    
	    if (endIndex >= 0) {
		arguments[2] = entry.getKey().substring(endIndex);
		messageClass = "InvalidTerminalPositionSub";
	    } else
		messageClass = "InvalidTerminalPosition";
	    
	    // Change index to start from 1.
	    try {
		arguments[1] = Integer.toString(Integer.parseInt(arguments[1]) + 1);
	    } catch (Exception e) {};
	}

	// Only the first pending trigger of an entry is logged, and any pending trigger makes the
	// entry count as unresolved.
	for (Triple<Dynamic,Set<String>,Boolean> trigger : entry.getValue()) {
	    handler.log(new DefaultMessage(trigger.a.getLocation(),
		    new UnresolvedMessageClass(messageClass), arguments));
	    return false;
	}
	
	return true;
    }
    
    public void log(syritec.error.Message message) {
	handler.log(message);
    }
    
    public void log(Collection <? extends syritec.error.Message> collection) {
	handler.log(collection);
    }
    
    public Plugin getPlugin(String name) {
	// Null is returned when the loaded object is not a Plugin, including when nothing was loaded.
	Object plugin = config.loadPlugin(TransformResolveDynamic.class, name, handler);
	if (plugin instanceof Plugin)
	    return (Plugin) plugin;
	
	return null;
    }

    public Config getConfig() {
	return config;
    }
    
    public boolean isMap() {
	return map;
    }
    
    public enum Stage {
	Proxy, Exists, Complete
    };
    
    void addLateFinish(LateFinish lateFinish) {
	lateFinishList.add(lateFinish);
    }
    
    void removeLateFinish(LateFinish lateFinish) {
	lateFinishList.remove(lateFinish);
    }
}
