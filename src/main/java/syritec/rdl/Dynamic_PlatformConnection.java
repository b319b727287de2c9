/*
 * Models one platform connection between a link identifier and a terminal identifier, and resolves
 * it in steps through a ResolveTable. The constructor splits each side into three forms: a
 * zero-indexed form used to check that the ends exist, a prefix cut before the first index used to
 * find the array that supplies bounds, and the untouched original. It also records where each
 * numbered index appears. Each resolve call advances four state machines and builds one shared
 * bound map once both prefixes are ready. It then either expands into a child connection per index
 * combination or, with no indexes on either side, connects link and terminal directly.
 */
package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.OrderedHashMap;

public class Dynamic_PlatformConnection extends AbstractDynamic {

  /**
   * The link side of the connection with every index replaced by [0].
   */
  private final DynamicIdentifier zeroLink;
  /**
   * The link side of the connection truncated before its first index.
   */
  private final DynamicIdentifier firstLink;
  /**
   * The link side of the connection as it was parsed.
   */
  private final DynamicIdentifier originalLink;
  /**
   * The terminal side of the connection with every index replaced by [0].
   */
  private final DynamicIdentifier zeroTerminal;
  /**
   * The terminal side of the connection truncated before its first index.
   */
  private final DynamicIdentifier firstTerminal;
  /**
   * The terminal side of the connection as it was parsed.
   */
  private final DynamicIdentifier originalTerminal;
  /**
   * A map of the index positions of each indexed subarray element and their
   * index number from the array elements for the terminal.
   */
  private OrderedHashMap<Integer, List<Integer>> indexTerminalMap;
  /**
   * A map of the index positions of each indexed subarray element and their
   * index number from the array elements for the link.
   */
  private OrderedHashMap<Integer, List<Integer>> indexLinkMap;
  /**
   * A map of bounding platform parameters indexed by array index numbers.
   */
  private OrderedHashMap<Integer, Parameter_Value> boundMap = null;
  /**
   * Current resolve state for link end creation.
   */
  private State linkConnState = State.Constructed;
  /**
   * Current resolve state for terminal end creation.
   */
  private State terminalConnState = State.Constructed;
  /**
   * Current resolve state for link parameter extraction.
   */
  private State linkParamState = State.Constructed;
  /**
   * Current resolve state for terminal parameter extraction.
   */
  private State terminalParamState = State.Constructed;

  public Dynamic_PlatformConnection(Dynamic.Branch _parent, DynamicIdentifier _link,
      DynamicIdentifier _terminal, Location _location,
          Indirect.Branch _original) {
    // The generated name joins both identifiers' hash codes and a random hex number, so sibling
    // connections are unlikely to collide on name.
    super(new StringBuilder("UNNAMED_")
        .append(Integer.toHexString(_link.hashCode())).append("_")
        .append(Integer.toHexString(_terminal.hashCode())).append("_")
        .append(Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())))
        .toString(), _parent, null, _location, _original, null);
    // The zero and first forms are copies that the loops below edit in place. The originals are
    // kept as parsed for error messages and for building expanded copies.
    zeroLink = new DynamicIdentifier(_link);
    zeroTerminal = new DynamicIdentifier(_terminal);
    firstLink = new DynamicIdentifier(_link);
    firstTerminal = new DynamicIdentifier(_terminal);
    originalLink = _link;
    originalTerminal = _terminal;
    // Remove and save index elements of Dynamic identifiers.
    for (int i = 0; i < zeroLink.size(); i++) {
      // An element such as "[index#3]" yields 3: substring starts after the seven characters of
      // "[index#" and drops the closing bracket.
      if (zeroLink.get(i).contains("[index#")) {
        Integer index = Integer.valueOf(zeroLink.get(i)
            .substring(7, zeroLink.get(i).length() - 1));
        if (indexLinkMap == null) {
          indexLinkMap =
              new OrderedHashMap<Integer, List<Integer>>(zeroLink.size());
        }
        List<Integer> posList = indexLinkMap.get(index);
        if (posList == null) {
          posList = new Vector<Integer>(1);
          indexLinkMap.put(index, posList);
        }
        posList.add(i);
        // Example: elements a, b, [index#1], c, [index#2] give indexLinkMap {1:[2], 2:[4]},
        // zeroLink a, b, [0], c, [0], and firstLink a, b.
        zeroLink.set(i, "[0]");
        // Only the first index element shrinks firstLink, because after the cut its size equals i
        // and later positions are already gone.
        if (firstLink.size() > i) {
          for (int j = firstLink.size() - 1; j >= i; j--) {
            firstLink.remove(j);
          }
        }
      }
    }
    // Same extraction as for the link, applied to the terminal side.
    for (int i = 0; i < zeroTerminal.size(); i++) {
      if (zeroTerminal.get(i).contains("[index#")) {
        Integer index = Integer.valueOf(zeroTerminal.get(i)
            .substring(7, zeroTerminal.get(i).length() - 1));
        if (indexTerminalMap == null) {
          indexTerminalMap =
                  new OrderedHashMap<Integer, List<Integer>>(zeroTerminal.size());
        }
        List<Integer> posList = indexTerminalMap.get(index);
        if (posList == null) {
          posList = new Vector<Integer>(1);
          indexTerminalMap.put(index, posList);
        }
        posList.add(i);
        zeroTerminal.set(i, "[0]");
        if (firstTerminal.size() > i) {
          for (int j = firstTerminal.size() - 1; j >= i; j--) {
            firstTerminal.remove(j);
          }
        }
      }
    }
  }

  public Dynamic copy(String _name, Dynamic.Branch _parent,
      boolean isOpaque, Location _location, Indirect.Branch _original,
          boolean byValue) {
    // Rebuilding from the parsed originals makes the copy re-extract its own index maps and start
    // every state at Constructed.
    Dynamic_PlatformConnection retVal = new Dynamic_PlatformConnection(
        _parent, originalLink, originalTerminal, _location, _original);
    childCopy(retVal, byValue);
    return retVal;
  }

  public Dynamic copy(String _name, Static.Branch _parent, boolean isAlias,
      boolean isOpaque, Location _location, Indirect.Branch _original,
          boolean byValue) {
    throw new UnsupportedOperationException(
        "Cannot create a connection which is rooted at a static leaf!");
  }

  /**
   * This method always throws an exception.
   *
   * @param declList  No effect.
   */
  @Override
  public void addDeclarationList(List declList) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean resolve(ResolveTable resolveTable,
      Set<String> markSet, boolean callback, boolean general) {
    boolean retVal = true;
    // Each call moves only the states that are not yet Done, so the method is safe to re-enter
    // after scheduled lookups finish.
    if (isResolved()) return true;
    boolean connReady = false, paramReady = false;
    /* Find both sides of link, if possible. */
    switch (linkConnState) {
      case Constructed:
        // The original identifier gets the same platform base here. Later steps, such as the bound
        // walk and the direct connect, read through it.
        zeroLink.setBase(getPlatform());
        originalLink.setBase(getPlatform());
        zeroLink.rootBase();
        // A null from schedule means the target does not exist yet; a later call re-checks it in
        // the Scheduled case.
        if (resolveTable.schedule(zeroLink, this,
            markSet, ResolveTable.Stage.Exists, general, true) == null) {
          linkConnState = State.Scheduled;
        } else {
          linkConnState = State.Done;
          connReady = true;
        }
        break;
      case Scheduled:
        if (zeroLink.get() != null) {
          linkConnState = State.Done;
          connReady = true;
        }
        break;
    }
    switch (terminalConnState) {
      case Constructed:
        zeroTerminal.setBase(getPlatform());
        originalTerminal.setBase(getPlatform());
        zeroTerminal.rootBase();
        if (resolveTable.schedule(zeroTerminal, this,
            markSet, ResolveTable.Stage.Exists, general, true) == null) {
          terminalConnState = State.Scheduled;
        } else {
          terminalConnState = State.Done;
          connReady = true;
        }
        break;
      case Scheduled:
        if (zeroTerminal.get() != null) {
          terminalConnState = State.Done;
          connReady = true;
        }
        break;
    }
    /* Determine if connection requires expansion. */
    int linkIndexCount = indexLinkMap == null ? 0 : indexLinkMap.size();
    int terminalIndexCount = indexTerminalMap == null ? 0 : indexTerminalMap.size();
    if (linkIndexCount < 1) linkParamState = State.NoIndex;
    if (terminalIndexCount < 1) terminalParamState = State.NoIndex;
    /* Find index parameters, if they exist. */
    switch (linkParamState) {
      case Constructed:
        firstLink.setBase(getPlatform());
        firstLink.rootBase();
        // The prefix is ready once its node is resolved or already holds a "!subtemp" child.
        // Otherwise it is scheduled a second time with the final flag false and re-checked later.
        Dynamic firstLinkDyn = resolveTable.schedule(firstLink, this,
                markSet, ResolveTable.Stage.Exists, general, true);
        if (firstLinkDyn == null) {
          linkParamState = State.Scheduled;
        } else if ((firstLinkDyn.isResolved() || ((Dynamic.Branch)
            firstLinkDyn.getDynamicNode()).get("!subtemp") != null)) {
          linkParamState = State.Done;
          paramReady = true;
        } else {
          resolveTable.schedule(firstLink, this,
              markSet, ResolveTable.Stage.Exists, general, false);
          linkParamState = State.Scheduled;
        }
        break;
      case Scheduled:
        Dynamic.Node firstLinkDynNode = firstLink.get();
        // A prefix that is not a Dynamic_Array is accepted at once. An array must be resolved or
        // carry "!subtemp" first, since its "!bound" is read below.
        if (firstLinkDynNode != null && (!(firstLinkDynNode.getDynamic()
            instanceof Dynamic_Array) || firstLinkDynNode.getDynamic()
            .isResolved() || ((Dynamic.Branch) firstLinkDynNode).get(
            "!subtemp") != null)) {
          linkParamState = State.Done;
          paramReady = true;
        }
        break;
    }
    switch (terminalParamState) {
      case Constructed:
        firstTerminal.setBase(getPlatform());
        firstTerminal.rootBase();
        Dynamic firstTerminalDyn = resolveTable.schedule(firstTerminal,
            this, markSet, ResolveTable.Stage.Exists, general, true);
        if (firstTerminalDyn == null) {
          terminalParamState = State.Scheduled;
        } else if ((firstTerminalDyn.isResolved() || ((Dynamic.Branch)
            firstTerminalDyn.getDynamicNode()).get("!subtemp") != null)) {
          terminalParamState = State.Done;
          paramReady = true;
        } else {
          resolveTable.schedule(firstTerminal,
                  this, markSet, ResolveTable.Stage.Exists, general, false);
          terminalParamState = State.Scheduled;
        }
        break;
      case Scheduled:
        Dynamic.Node firstTerminalDynNode = firstTerminal.get();
        // Besides Dynamic_Array, the terminal side also waits on Terminal_Array and
        // Terminal_Indirect nodes before treating the prefix as ready.
        if (firstTerminalDynNode != null && (!(firstTerminalDynNode
            .getDynamic() instanceof Terminal_Array) && !(firstTerminalDynNode
            .getDynamic() instanceof Terminal_Indirect) && !(
            firstTerminalDynNode.getDynamic() instanceof Dynamic_Array)
            || firstTerminalDynNode.getDynamic().isResolved() ||
            ((Dynamic.Branch) firstTerminalDynNode).get("!subtemp") != null)) {
          terminalParamState = State.Done;
          paramReady = true;
        }
        break;
    }
    /* Determine array connection count and binding for platform parameters
     * that bind to lengths of subarrays. */
    if (paramReady && boundMap == null && linkParamState.equals(State.Done)
            && terminalParamState.equals(State.Done)) {
      OrderedHashMap<Integer, DynamicIdentifier> originalMap =
              new OrderedHashMap<Integer, DynamicIdentifier>(linkIndexCount);
      boundMap = new OrderedHashMap<Integer, Parameter_Value>(linkIndexCount);
      // Check for equal index count.
      if (linkIndexCount != terminalIndexCount || (linkIndexCount != 0
          && !indexLinkMap.keySet().equals(indexTerminalMap.keySet()))) {
        resolveTable.log(new DefaultMessage(
            this.getLocation(), new UnresolvedMessageClass(
                "ArrayConnNumIndex"), originalLink, originalTerminal));
        retVal = false;
      }
      // Identify bounds for indexed links.
      if (indexLinkMap != null) {
        boolean resolved = true;
        // Walks the original link from its base one element at a time. At each index element it
        // reads "!bound" from the node reached so far, which is the array being indexed.
        DynamicIdentifier partialLink = new DynamicIdentifier(
            originalLink.getBase(), originalLink.getParentCount(),
            originalLink.getLocation());
        for (int i = 0; i < originalLink.size(); i++) {
          if (originalLink.get(i).contains("[index#")) {
            // The following is used as a key to boundMap.
            Integer index = Integer.valueOf(originalLink.get(i)
                .substring(7, originalLink.get(i).length() - 1));
            Parameter_Value currentBound = boundMap.get(index);
            Parameter_Value newBound = (Parameter_Value)
                    ((Dynamic.Branch) partialLink.get()).get("!bound").getDynamic();
            if (currentBound == null) {
              // The first occurrence of an index number sets its bound, and originalMap keeps that
              // prefix for the error text. Later occurrences must unify with it.
              boundMap.put(index, newBound);
              originalMap.put(index, partialLink);
            } else if (!currentBound.unify(newBound, resolveTable)) {
              resolveTable.log(new DefaultMessage(
                  this.getLocation(), new UnresolvedMessageClass(
                      "ArrayConnBound"), originalMap.get(index),
                      currentBound, partialLink, newBound));
              retVal = false;
            }
            // Descends into element [0] to reach the next array. If that element does not exist,
            // this and every later index step go through "!subtemp" instead.
            if (resolved) {
              partialLink.add("[0]");
              if (partialLink.get() == null) {
                resolved = false;
                partialLink.remove(partialLink.size() - 1);
              }
            }
            if (!resolved) {
              partialLink.add("!subtemp");
            }
          } else {
            partialLink.add(originalLink.get(i));
          }
        }
      }
      // Identify bounds for indexed terminals.
      if (indexTerminalMap != null) {
        // Mirrors the link walk. Bounds found here are checked against those already stored for
        // the same index number.
        boolean resolved = true;
        DynamicIdentifier partialTerminal = new DynamicIdentifier(
            originalTerminal.getBase(), originalTerminal.getParentCount(),
            originalTerminal.getLocation());
        for (int i = 0; i < originalTerminal.size(); i++) {
          if (originalTerminal.get(i).contains("[index#")) {
            Integer index = Integer.valueOf(originalTerminal.get(i)
                .substring(7, originalTerminal.get(i).length() - 1));
            Parameter_Value currentBound = boundMap.get(index);
            Parameter_Value newBound = (Parameter_Value)
                    ((Dynamic.Branch) partialTerminal.get())
                        .get("!bound").getDynamic();
            if (currentBound == null) {
              boundMap.put(index, newBound);
              originalMap.put(index, partialTerminal);
            } else if (!currentBound.unify(newBound, resolveTable)) {
              resolveTable.log(new DefaultMessage(
                  this.getLocation(), new UnresolvedMessageClass(
                      "ArrayConnBound"), originalMap.get(index),
                      currentBound, partialTerminal, newBound));
              retVal = false;
            }
            if (resolved) {
              partialTerminal.add("[0]");
              if (partialTerminal.get() == null) {
                resolved = false;
                partialTerminal.remove(partialTerminal.size() - 1);
              }
            }
            if (!resolved) {
              partialTerminal.add("!subtemp");
            }
          } else {
            partialTerminal.add(originalTerminal.get(i));
          }
        }
      }
      originalMap = null; // No longer needed.
    }
    if (isResolved()) return retVal;
    /* Generate connections if possible. */
    boolean zeroBound = linkParamState.equals(
        State.NoIndex) && terminalParamState.equals(State.NoIndex);
    // Connections are made only on a call where some end or prefix has just become ready, and only
    // once both ends exist.
    if ((connReady || paramReady) && linkConnState.equals(State.Done) && terminalConnState
        .equals(State.Done)) {
    // Create a connection for every combination of index values, if necessary.
      if (boundMap != null) {
        OrderedHashMap<Integer, Integer> currentMap =
                new OrderedHashMap<Integer, Integer>(linkIndexCount);
        for (Map.Entry<Integer, Parameter_Value> entry : boundMap) {
          currentMap.put(entry.getKey(), 0);
          // Any bound below 1 means no combinations exist, so nothing is expanded.
          if (entry.getValue().getValue().getInteger().intValue() < 1) {
            zeroBound = true;
          }
        }
        if (!zeroBound && retVal && linkIndexCount != 0 && 
                terminalIndexCount != 0) {
          // Counts through every combination like an odometer, with the last index changing
          // fastest. For example, bounds {1:2, 2:3} create (0,0), (0,1), (0,2), (1,0), (1,1),
          // (1,2): six connections.
          while (true) {
            DynamicIdentifier currentLink = new DynamicIdentifier(originalLink);
            DynamicIdentifier currentTerminal =
                    new DynamicIdentifier(originalTerminal);
            // Establish valid copy for current index values.
            for (Map.Entry<Integer, Parameter_Value> entry : boundMap) {
              for (Integer pos : indexLinkMap.get(entry.getKey())) {
                currentLink.set(pos, "[" + currentMap.get(entry.getKey()) + "]");
              }
              for (Integer pos : indexTerminalMap.get(entry.getKey())) {
                currentTerminal.set(pos, "["
                        + currentMap.get(entry.getKey()) + "]");
              }
            }
            // Each concrete connection has no index elements left, so it resolves down the
            // direct-connect path. It is attached to this node's parent, not to this node.
            new Dynamic_PlatformConnection(
                    getDynamicNode().getParent(), currentLink, currentTerminal,
                    getLocation(), null).resolve(
                            resolveTable, markSet, false, true);
            // Increment indexes.
            boolean carry = true;
            // With an int argument, get selects the positional overload, which returns an entry.
            // Positions in currentMap and boundMap line up because currentMap was filled by
            // iterating boundMap in order.
            for (int i = boundMap.size() - 1; carry && i >= 0; i--) {
              Map.Entry<Integer, Integer> entry = currentMap.get(i);
              entry.setValue(entry.getValue() + 1);
              if (entry.getValue() >= boundMap.get(i).getValue().getValue().getInteger()) {
                entry.setValue(0);
              } else {
                carry = false;
              }
            }
            // A carry out of the first position means every combination has been created.
            if (carry) break;
          }
          resolveComplete(resolveTable, markSet, general); // Declare complete.
        }
      }
      // Create single instance, if one exists.
      Dynamic dynLink = null, dynTerminal = null;
      // Reached only when neither side has indexes. The zero forms then hold the same elements as
      // the originals.
      if (zeroBound && retVal && boundMap == null) {
        dynLink = zeroLink.get().getDynamic();
        dynTerminal = zeroTerminal.get().getDynamic();
        // A terminal on the link side together with a link on the terminal side is reported as a
        // single swapped-order error, not two type errors.
        if (dynLink instanceof Terminal && dynTerminal instanceof
            Dynamic_Link) {
          resolveTable.log(new DefaultMessage(
              this.getLocation(), new UnresolvedMessageClass(
                  "ConnectionPlatformSwapped"),
                  originalLink, originalTerminal));
          retVal = false;
        } else {
          if (!(dynLink instanceof Dynamic_Link)) {
            resolveTable.log(new DefaultMessage(
                this.getLocation(), new UnresolvedMessageClass(
                    "BadLinkIdentifier"), originalLink,
                    originalLink.getBase().getLocation()));
            retVal = false;
          }
          if (!(dynTerminal instanceof Terminal)) {
            resolveTable.log(new DefaultMessage(
                this.getLocation(), new UnresolvedMessageClass(
                    "BadTerminalIdentifier"), originalTerminal,
                    originalTerminal.getBase().getLocation()));
            retVal = false;
          }
        }
      }
      // Connects both directions: the terminal's actual records the link, and the link records the
      // terminal. Only a failed link connect changes the result.
      if (zeroBound && retVal && boundMap == null) {
        ((AbstractTerminal.DefaultActual) ((Terminal) dynTerminal)
            .getTerminalActual()).connect((Dynamic_Link) originalLink
                .get().getDynamic(), originalLink, getLocation(), resolveTable);
        if (!((Dynamic_Link) dynLink).connect(
                (Terminal) originalTerminal.get()
                    .getDynamic(), resolveTable)) {
          retVal = false;
        }
        resolveComplete(resolveTable, markSet, general); // Declare complete.
      }
    }
    // On a callback from the resolve table, children are left alone; otherwise they are resolved
    // and their failure fails this call.
    if (!callback && !resolveChildren(resolveTable, markSet, general)) {
      retVal = false;
    }
    return retVal;
  }

  public boolean typeMatch(Dynamic _dynamic) {
    // A connection never matches another dynamic's type.
    return false;
  }

  public Boolean unify(Dynamic _dynamic,
          ResolveTable resolveTable) {
    // Unifying a connection with another dynamic always reports false.
    return false;
  }

  /**
   * Find the platform
   * @return the platform dynamic node.
   */
  private Dynamic.Branch getPlatform() {
    // Climbs parent links from this node to the nearest Dynamic_Platform ancestor. The result is
    // null when no ancestor is a platform.
    Dynamic.Node dynNode = getDynamicNode();
    while (dynNode != null &&
        !(dynNode.getDynamic() instanceof Dynamic_Platform)) {
      dynNode = dynNode.getParent();
    }
    if (dynNode == null) {
      return null;
    }
    return (Dynamic.Branch) dynNode;
  }

  /**
   * State of symbol creation for loop maintenance.
   */
  private enum State {

    /**
     * Constructed means nothing has been scheduled yet; Scheduled means waiting for a later call;
     * Done means the target was found. NoIndex is set only on param states, for a side without
     * index elements.
     */
    Constructed, Scheduled, Done, NoIndex
  }
}
