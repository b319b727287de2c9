/*
 * Maps a source path to a destination path inside an enclosing Dynamic_Map, working over many
 * resolve calls through four state machines, one for each path's connection and one for each
 * path's index parameters. The constructor splits each path three ways: a zero copy where every
 * "[index#n]" segment becomes "[0]", a prefix copy cut before the first index segment, and a map
 * from each index number to the positions where it appears. resolve schedules the zero paths and
 * prefixes with the ResolveTable, then reads each index's "!bound" parameter and unifies bounds
 * that share a number. An indexed entry expands into one concrete Dynamic_MapEntry per index
 * combination. An unindexed entry binds a unit or platform through a proxy, or a port to a
 * terminal.
 */
package syritec.rdl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.OrderedHashMap;

public class Dynamic_MapEntry extends AbstractDynamic {
	
	/**
	 * Progress of one side in resolve. Constructed means nothing is scheduled yet, Scheduled waits
	 * on the ResolveTable, and Done is final. NoIndex marks a parameter side with no index
	 * segments; it never counts as Done for building bounds.
	 */
	private enum State {
		Constructed,
		Scheduled,
		Done,
		NoIndex
	}
	
	/**
	 * Source segments with each index segment set to "[0]". For segments a, [index#1], b this
	 * holds a, [0], b; it is resolved to check the connection and to pick the kind of mapping.
	 */
	private final DynamicIdentifier zeroSource;
	/**
	 * Source segments cut just before the first index segment, so a, [index#1], b becomes just a;
	 * used to wait for the array that carries the bound.
	 */
	private final DynamicIdentifier firstSource;
	/**
	 * The caller's identifier, left unrewritten, for error messages, copies and building the
	 * concrete paths of each combination.
	 */
	private final DynamicIdentifier originalSource;
	
	private final DynamicIdentifier zeroDestination;
	private final DynamicIdentifier firstDestination;
	private final DynamicIdentifier originalDestination;
	
	/**
	 * Destination index number to every segment position holding it; null when the destination has
	 * no index segment.
	 */
	private OrderedHashMap<Integer, List<Integer>> indexDestinationMap;
	private OrderedHashMap<Integer, List<Integer>> indexSourceMap;
	
	/**
	 * Bound parameter for each index number, filled once both parameter sides are Done. It stays
	 * null for unindexed entries, which is what the scalar mapping branch tests for.
	 */
	private OrderedHashMap<Integer, Parameter_Value> boundMap = null;
	
	/**
	 * The four sides advance on their own; each resolve call moves them forward as far as the
	 * table allows.
	 */
	private State sourceConnState = State.Constructed;
	private State destinationConnState = State.Constructed;
	private State sourceParamState = State.Constructed;
	private State destinationParamState = State.Constructed;

	public Dynamic_MapEntry(Branch _parent, 
			DynamicIdentifier _source,
			DynamicIdentifier _destination,
			Location _location,
			Indirect.Branch _original) {
		
		// The name joins both identifiers' hash codes with a random hex value from 0 to
		// Integer.MAX_VALUE - 1, so entries with equal paths most likely get different names.
		super("UNNAMED_" + Integer.toHexString(_source.hashCode()) + "_"
				+ Integer.toHexString(_destination.hashCode()) + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())), 
				_parent, null, _location, _original, null);
		
		// All four copies start as full copies; the loops below rewrite the zero copies and
		// shorten the first copies.
		zeroSource = new DynamicIdentifier(_source);
		zeroDestination = new DynamicIdentifier(_destination);
		
		firstSource = new DynamicIdentifier(_source);
		firstDestination = new DynamicIdentifier(_destination);
		
		originalSource = _source;
		originalDestination = _destination;
		
		int i, j;
		Integer index; List<Integer> posList;
		
		// For "[index#3]", substring(7, length - 1) skips the seven characters of "[index#" and
		// the closing bracket, giving 3. A repeated index number adds another position to the same
		// list.
		for(i = 0; i < zeroSource.size(); i ++) {
			if(zeroSource.get(i).contains("[index#")) {
				index = Integer.valueOf(zeroSource.get(i).substring(7, zeroSource.get(i).length() - 1));
				
				if(indexSourceMap == null) {
					indexSourceMap = new OrderedHashMap<>(zeroSource.size());
				}
				
				posList = indexSourceMap.get(index);
				if(posList == null) {
					posList = new Vector<>(1);
					indexSourceMap.put(index, posList);
				}
				
				posList.add(i);
				zeroSource.set(i, "[0]");
				
				// Drops segments from i onward, so first ends before the earliest index segment;
				// for later index segments its size is already at most i and nothing is removed.
				if(firstSource.size() > i) {
					for(j = firstSource.size() - 1; j >= i; j --) {
						firstSource.remove(j);
					}
				}
			}
		}
		
		for(i = 0; i < zeroDestination.size(); i ++) {
			if(zeroDestination.get(i).contains("[index#")) {
				index = Integer.valueOf(zeroDestination.get(i).substring(7, zeroDestination.get(i).length() - 1));
				
				if(indexDestinationMap == null) {
					indexDestinationMap = new OrderedHashMap<>(zeroDestination.size());
				}
				
				posList = indexDestinationMap.get(index);
				if(posList == null) {
					posList = new Vector<>(1);
					indexDestinationMap.put(index, posList);
				}
				
				posList.add(i);
				zeroDestination.set(i, "[0]");
				
				if(firstDestination.size() > i) {
					for(j = firstDestination.size() - 1; j >= i; j --) {
						firstDestination.remove(j);
					}
				}
			}
		}
		
	}

	/**
	 * Builds a fresh entry from the original identifiers, so the copy redoes the index split;
	 * _name and isOpaque are not used and the name is generated again.
	 */
	public Dynamic copy(String _name, Branch _parent, boolean isOpaque,
			Location _location, Indirect.Branch _original, boolean byValue) {
		
		final Dynamic_MapEntry retVal = new Dynamic_MapEntry(_parent, originalSource, originalDestination, _location, _original);
		childCopy(retVal, byValue);
		
		return retVal;
	}

	public Dynamic copy(String _name, syritec.rdl.Static.Branch _parent,
			boolean _isAlias, boolean isOpaque, 
			Location _location, Indirect.Branch _original, boolean byValue) {
		
		 throw new UnsupportedOperationException("Cannot create a map entry which is rooted at a static leaf!");
	}

	public void addDeclarationList(List declList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called repeatedly; returns false only after logging an error here or when resolving the
	 * children fails.
	 */
	public boolean resolve(ResolveTable resolveTable, Set<String> markSet,
			boolean callback, boolean general) {
		
		boolean retVal = true;
		
		if(isResolved()) {
			return true;
		}
		
		switch(sourceConnState) {
		case Constructed:
			// Paths are based at the enclosing map; originalSource gets the same base because the
			// bound walk and the concrete entries start from it.
			zeroSource.setBase(getMap());
			originalSource.setBase(getMap());
			zeroSource.rootBase();
			// When the test finds nothing and the table is not a map, the method returns true with
			// the state left at Constructed, so the next call starts this side over. A null result
			// from schedule means the work is pending.
			if(resolveTable.test(zeroSource, ResolveTable.Stage.Complete) != null || resolveTable.isMap()) {
				if(resolveTable.schedule(zeroSource, this, 
						markSet, ResolveTable.Stage.Complete, general, true) == null) {
					sourceConnState = State.Scheduled;
				} else {
					sourceConnState = State.Done;
				}
			} else {
				return true;
			}
			break;
		case Scheduled:
			// Done only once the node exists and its dynamic is resolved; otherwise the side stays
			// Scheduled.
			final Dynamic.Node node = zeroSource.get();
			if(node != null && node.getDynamic().isResolved()) {
				sourceConnState = State.Done;
			}
			break;
		}
		
		switch(destinationConnState) {
		case Constructed:
			zeroDestination.setBase(getMap());
			originalDestination.setBase(getMap());
			zeroDestination.rootBase();
			// The destination needs only the Proxy stage, and its Scheduled check uses
			// isProxyResolved rather than isResolved.
			if(resolveTable.test(zeroDestination, ResolveTable.Stage.Proxy) != null || resolveTable.isMap()) {
				if(resolveTable.schedule(zeroDestination, this, 
						markSet, ResolveTable.Stage.Proxy, general, true) == null) {
					destinationConnState = State.Scheduled;
				} else {
					destinationConnState = State.Done;
				}
			} else {
				return true;
			}
			break;
		case Scheduled:
			final Dynamic.Node node = zeroDestination.get();
			if(node != null && node.getDynamic().isProxyResolved()) {
				destinationConnState = State.Done;
			}
			break;
		}
		
		final int sourceIndexCount = indexSourceMap == null ? 0 : indexSourceMap.size();
		final int destinationIndexCount = indexDestinationMap == null ? 0 : indexDestinationMap.size();
		
		// Set on every call, so an unindexed side skips the parameter switches below.
		if(sourceIndexCount < 1) {
			sourceParamState = State.NoIndex;
		}
		if(destinationIndexCount < 1) {
			destinationParamState = State.NoIndex;
		}
		
		switch(sourceParamState) {
		case Constructed:
			Dynamic firstSourceDyn;
			firstSource.setBase(getMap());
			firstSource.rootBase();
			// Waits until the prefix before the first index exists at Exists stage. A returned
			// dynamic that is unresolved and has no "!subtemp" child is scheduled again with the
			// last flag false, and the side waits.
			firstSourceDyn = resolveTable.schedule(firstSource, this, markSet, ResolveTable.Stage.Exists, general, true);
			if(firstSourceDyn == null) {
				sourceParamState = State.Scheduled;
			} else if(!firstSourceDyn.isResolved() && ((Branch)firstSourceDyn.getDynamicNode()).get("!subtemp") == null) {
				resolveTable.schedule(firstSource, this, markSet, ResolveTable.Stage.Exists, general, false);
				sourceParamState = State.Scheduled;
			} else {
				sourceParamState = State.Done;
			}
			break;
		case Scheduled:
			final Dynamic.Node firstSourceDynNode = firstSource.get();
			// Keeps waiting while the prefix node is missing, or is an unresolved Dynamic_Array or
			// Port_Array without a "!subtemp" child; any other node counts as Done.
			if(firstSourceDynNode == null || ((firstSourceDynNode.getDynamic() instanceof Dynamic_Array || firstSourceDynNode.getDynamic() instanceof syritec.rdl.Port_Array)
					&& !firstSourceDynNode.getDynamic().isResolved() && ((Dynamic.Branch)firstSourceDynNode).get("!subtemp") == null)) {
				break;
			}
			sourceParamState = State.Done;
			break;
		}
		
		switch(destinationParamState) {
		case Constructed:
			Dynamic firstDestinationDyn;
			firstDestination.setBase(getMap());
			firstDestination.rootBase();
			firstDestinationDyn = resolveTable.schedule(firstDestination, this, markSet, ResolveTable.Stage.Exists, general, true);
			if(firstDestinationDyn == null) {
				destinationParamState = State.Scheduled;
			} else if(!firstDestinationDyn.isResolved() && ((Branch)firstDestinationDyn.getDynamicNode()).get("!subtemp") == null) {
				resolveTable.schedule(firstDestination, this, markSet, ResolveTable.Stage.Exists, general, false);
				destinationParamState = State.Scheduled;
			} else {
				destinationParamState = State.Done;
			}
			break;
		case Scheduled:
			final Dynamic.Node firstDestinationDynNode = firstDestination.get();
			// Same wait as the source side, with Terminal_Array in place of Port_Array.
			if(firstDestinationDynNode == null || ((firstDestinationDynNode.getDynamic() instanceof Dynamic_Array || firstDestinationDynNode.getDynamic() instanceof syritec.rdl.Terminal_Array)
					&& !firstDestinationDynNode.getDynamic().isResolved() && ((Dynamic.Branch)firstDestinationDynNode).get("!subtemp") == null)) {
				break;
			}
			destinationParamState = State.Done;
			break;
		}
		
		// Runs once, because boundMap is non-null afterwards. It needs both sides Done, so both
		// must have index segments.
		if(boundMap == null && sourceParamState.equals(State.Done) && destinationParamState.equals(State.Done)) {
			OrderedHashMap<Integer, DynamicIdentifier> originalMap = new OrderedHashMap<>(sourceIndexCount);
			boundMap = new OrderedHashMap<>(sourceIndexCount);
			
			// Both sides must use the same set of index numbers. The error is logged, but bounds
			// are still collected.
			if(sourceIndexCount != destinationIndexCount
					|| (sourceIndexCount != 0 && !indexSourceMap.keySet().equals(indexDestinationMap.keySet()))) {
				resolveTable.log(new DefaultMessage(getLocation(),
						new UnresolvedMessageClass("ArrayConnNumIndex"),
						originalSource,
						originalDestination));
				retVal = false;
			}
			
			if(indexSourceMap != null) {
				DynamicIdentifier partialSource;
				Integer index;
				boolean resolved = true;
				Parameter_Value currentBound;
				Parameter_Value newBound;
				// Builds a prefix segment by segment. At each index segment the prefix's node must
				// be a Branch whose "!bound" child gives that index's range.
				partialSource = new DynamicIdentifier(originalSource.getBase(), originalSource.getParentCount(), originalSource.getLocation());
				for(int i = 0; i < originalSource.size(); i ++) {
					if(originalSource.get(i).contains("[index#")) {
						index = Integer.valueOf(originalSource.get(i).substring(7, originalSource.get(i).length() - 1));
						currentBound = boundMap.get(index);
						newBound = (Parameter_Value)((Branch)partialSource.get()).get("!bound").getDynamic();
						// The first sighting of an index stores its bound and the prefix where it
						// was found. Later sightings must unify with it, or ArrayConnBound names
						// both places.
						if(currentBound == null) {
							boundMap.put(index, newBound);
							originalMap.put(index, partialSource);
						} else if(!currentBound.unify(newBound, resolveTable)) {
							resolveTable.log(new DefaultMessage(getLocation(),
									new UnresolvedMessageClass("ArrayConnBound"),
									originalMap.get(index),
									currentBound,
									partialSource,
									newBound));
							retVal = false;
						}
						
						// Steps into element 0 to reach the next level. If element 0 does not
						// exist, the step is undone, and from then on each index segment appends
						// "!subtemp" instead.
						if(resolved) {
							partialSource.add("[0]");
							if(partialSource.get() == null) {
								resolved = false;
								partialSource.remove(partialSource.size() - 1);
							}
						}
						
						if(!resolved) {
							partialSource.add("!subtemp");
						}
					} else {
						partialSource.add(originalSource.get(i));
					}
				}
			}
			
			// The destination pass shares boundMap and originalMap, so its bounds unify against
			// the source bounds for the same index number.
			if(indexDestinationMap != null) {
				DynamicIdentifier partialDestination;
				Integer index;
				boolean resolved = true;
				Parameter_Value currentBound;
				Parameter_Value newBound;
				partialDestination = new DynamicIdentifier(originalDestination.getBase(), originalDestination.getParentCount(), originalDestination.getLocation());
				for(int i = 0; i < originalDestination.size(); i ++) {
					if(originalDestination.get(i).contains("[index#")) {
						index = Integer.valueOf(originalDestination.get(i).substring(7, originalDestination.get(i).length() - 1));
						currentBound = boundMap.get(index);
						newBound = (Parameter_Value)((Branch)partialDestination.get()).get("!bound").getDynamic();
						if(currentBound == null) {
							boundMap.put(index, newBound);
							originalMap.put(index, partialDestination);
						} else if(!currentBound.unify(newBound, resolveTable)) {
							resolveTable.log(new DefaultMessage(getLocation(),
									new UnresolvedMessageClass("ArrayConnBound"),
									originalMap.get(index),
									currentBound,
									partialDestination,
									newBound));
							retVal = false;
						}
						
						if(resolved) {
							partialDestination.add("[0]");
							if(partialDestination.get() == null) {
								resolved = false;
								partialDestination.remove(partialDestination.size() - 1);
							}
						}
						
						if(!resolved) {
							partialDestination.add("!subtemp");
						}
					} else {
						partialDestination.add(originalDestination.get(i));
					}
				}
			}
			
			originalMap = null;
		}
		
		// True here only when neither side has indices; it also turns true below when any bound is
		// under 1, which cancels expansion.
		boolean zeroBound = sourceParamState.equals(State.NoIndex) && destinationParamState.equals(State.NoIndex);
		
		if(sourceConnState.equals(State.Done)  && destinationConnState.equals(State.Done)) {
			if(boundMap != null) {
				// One counter per index, in boundMap's order, all starting at 0; the odometer
				// reads both maps by position, so the orders must match.
				final OrderedHashMap<Integer, Integer> currentMap = new OrderedHashMap<>(sourceIndexCount);
				
				Map.Entry<Integer, Parameter_Value> entry;
				Iterator iterator = boundMap.iterator();
				while(iterator.hasNext()) {
					entry = (Map.Entry<Integer, Parameter_Value>) iterator.next();
					
					currentMap.put(entry.getKey(), 0);
					if(entry.getValue().getValue().getInteger() < 1) {
						zeroBound = true;
					}
				}
				
				// Expands only with positive bounds, no error logged and both sides indexed. Each
				// pass writes the counter values into every position of each index on both sides,
				// then creates a concrete entry under this node's parent and resolves it at once.
				if(!zeroBound && retVal == true && sourceIndexCount != 0 && destinationIndexCount != 0) {
					while(true) {
						final DynamicIdentifier currentSource = new DynamicIdentifier(originalSource);
						final DynamicIdentifier currentDestination = new DynamicIdentifier(originalDestination);
						
						for(Map.Entry<Integer, Parameter_Value> currentEntry : boundMap) {
							for(Integer pos : indexSourceMap.get(currentEntry.getKey())) {
								currentSource.set(pos, "[" + currentMap.get(currentEntry.getKey()) + "]");
							}
							for(Integer pos : indexDestinationMap.get(currentEntry.getKey())) {
								currentDestination.set(pos, "[" + currentMap.get(currentEntry.getKey()) + "]");
							}
						}
						
						new Dynamic_MapEntry(
								getDynamicNode().getParent(), 
								currentSource, 
								currentDestination, 
								getLocation(),
								null).resolve(resolveTable, markSet, false, true);
						
						// advance the index counters like an odometer, last index first
						boolean carry = true;
						Map.Entry<Integer, Integer> counterEntry;
						// With bounds 2 and 3 the counters go (0,0), (0,1), (0,2), (1,0), (1,1),
						// (1,2), then both wrap to 0 with carry still set, ending after six
						// entries.
						for(int i = boundMap.size() - 1; carry && i >= 0; i --) {
							counterEntry = currentMap.get(i);
							counterEntry.setValue(counterEntry.getValue() + 1);
							if(counterEntry.getValue() >= boundMap.get(i).getValue().getValue().getInteger()) {
								counterEntry.setValue(0);
							} else {
								carry = false;
							}
						}
						// A carry that passes every position means each combination has been
						// created.
						if(carry) {
							resolveComplete(resolveTable, markSet, general);
							break;
						}
					}
					
				}
			}

			int type = -1; //0 = unit_variable, 1 = platform_variable, 2 = connection ports
			Dynamic dynSource = null;
			Dynamic dynDestination = null;
			
			// Scalar case only: a zero bound leaves boundMap non-null and skips this. A port
			// source counts when its actual is a leaf port or the source is not a Message.
			if(zeroBound && retVal && boundMap == null) {
				dynSource = zeroSource.get().getDynamic();
				if(dynSource instanceof Dynamic_Unit) {
					type = 0;
				} else if(dynSource instanceof Dynamic_Platform) {
					type = 1;
				} else if(dynSource instanceof Port
						&& ((Port)dynSource).getPortActual() != null
						&& (((Port)dynSource).getPortActual().isLeafPort()
								|| !(dynSource instanceof Message))) {
					type = 2;
				}
				
				if(type < 0 || type > 2) {
					resolveTable.log(new DefaultMessage(getLocation(),
							new UnresolvedMessageClass("BadMapSource"),
							originalSource,
							originalSource.getBase().getLocation()));
					retVal = false;
				}
				
				dynDestination = zeroDestination.get().getDynamic();
				int checkType = -1;
				if(dynDestination instanceof Dynamic_Unit) {
					checkType = 0;
				}
				else if(dynDestination instanceof Dynamic_Platform) {
					checkType = 1;
				}
				else if(dynDestination instanceof Terminal
						&& ((Terminal)dynDestination).getTerminalActual() != null
						&& ((Terminal)dynDestination).getTerminalActual().isLeafTerminal()) {
					checkType = 2;
				}
				
				// The destination must be the same kind. If both are unknown no second message is
				// logged, but retVal is already false.
				if(checkType != type) {
					resolveTable.log(new DefaultMessage(getLocation(),
							new UnresolvedMessageClass("BadMapDestination"),
							originalDestination,
							originalDestination.getBase().getLocation()));
					retVal = false;
				}
			}
			
			// Acts only if the kind checks above passed.
			if(zeroBound && retVal && boundMap == null) {
				switch(type) {
				case 0:
				{
					// A unit takes one proxy; an existing proxy gives MapDuplicate. Otherwise the
					// types must match, and a Dynamic_UnitProxy named like the destination, under
					// the destination's parent and wrapping the source, is resolved at once.
					if(((Dynamic_Unit)dynSource).getProxy() != null) {
						resolveTable.log(new DefaultMessage(getLocation(),
								new UnresolvedMessageClass("MapDuplicate"),
								originalSource,
								originalDestination,
								dynSource.getDynamicNode().getLocation(),
								((Dynamic_Unit)dynSource).getProxy().getDynamicNode().getLocation(),
								((Dynamic_Unit)dynSource).getProxy().getLocation()));
						retVal = false;
					} else if(!dynSource.typeMatch(dynDestination)) {
						resolveTable.log(new DefaultMessage(getLocation(),
								new UnresolvedMessageClass("MapTypeFail"),
								originalSource,
								originalDestination,
								dynSource.getDynamicNode().getLocation()));
						retVal = false;
					} else {
						new Dynamic_UnitProxy(dynDestination.getDynamicNode().getName(), 
											  dynDestination.getDynamicNode().getParent(), 
											  getLocation(), null, (Dynamic_Unit)dynSource).resolve(resolveTable, markSet, false, true);
					}
					break;
				}
				case 1:
				{
					// Same rules as for units, with a Dynamic_PlatformProxy.
					if(((Dynamic_Platform)dynSource).getProxy() != null) {
						resolveTable.log(new DefaultMessage(getLocation(),
								new UnresolvedMessageClass("MapDuplicate"),
								originalSource,
								originalDestination,
								dynSource.getDynamicNode().getLocation(),
								((Dynamic_Platform)dynSource).getProxy().getDynamicNode().getLocation(),
								((Dynamic_Platform)dynSource).getProxy().getLocation()));
						retVal = false;
					} else if(!dynSource.typeMatch(dynDestination)) {
						resolveTable.log(new DefaultMessage(getLocation(),
								new UnresolvedMessageClass("MapTypeFail"),
								originalSource,
								originalDestination,
								dynSource.getDynamicNode().getLocation()));
						retVal = false;
					} else {
						new Dynamic_PlatformProxy(dynDestination.getDynamicNode().getName(), 
								dynDestination.getDynamicNode().getParent(), 
								getLocation(), null, (Dynamic_Platform)dynSource).resolve(resolveTable, markSet, false, true);
					}
					break;
				}
				case 2:
				{
					final AbstractPort.DefaultActual portActual = (AbstractPort.DefaultActual)((Port)dynSource).getPortActual();
					// A port already tied to a terminal is an error. Otherwise the link is made
					// both ways: the terminal on the port's actual, and the port on the terminal's
					// actual.
					if(portActual.getTerminal() != null) {
						resolveTable.log(new DefaultMessage(getLocation(),
								new UnresolvedMessageClass("MapDuplicateEntryUnknown"),
								originalSource,
								originalDestination,
								dynSource.getDynamicNode().getLocation(),
								portActual.getTerminal().getDynamicNode().getLocation()));
						retVal = false;
					} else {
						portActual.setTerminal(
								(Terminal)dynDestination);
						((syritec.rdl.Dynamic_External.Actual)((Terminal)dynDestination)
								.getTerminalActual()).addPort((Port)dynSource);
					}
					break;
				}
				}
			}
		}
		
		// Children are resolved only when the call is not a callback.
		if(!callback && !resolveChildren(resolveTable, markSet, general)) {
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * A map entry never matches or unifies with any dynamic.
	 */
	public boolean typeMatch(Dynamic _dynamic) {
		return false;
	}

	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return false;
	}
	
	/**
	 * Nearest node, starting at this one and walking up through parents, whose dynamic is a
	 * Dynamic_Map; null when none. Serves as the base for all four paths.
	 */
	private Dynamic.Branch getMap() {
		Dynamic.Node dynNode;
		for(dynNode = getDynamicNode(); dynNode != null 
				&& !(dynNode.getDynamic() instanceof Dynamic_Map);
				dynNode = dynNode.getParent());
		if(dynNode == null) {
			return null;
		}
		
		return (Dynamic.Branch)dynNode;
	}
	
}
