/*
 * Models an external whose behaviour comes from a plugin, named by the literal value of its
 * reserved "!root" parameter child. Constructors and copy build the node and optionally copy a
 * root parameter under "!root". addParameterConnections adds numbered "argument_N" children.
 * resolve is a state machine that the resolve table calls back repeatedly: it waits for the root
 * and the enclosing platform, then looks up the plugin and calls its resolveExist, schedules the
 * children, and finally calls the plugin's resolveComplete. typeMatch and unify compare two
 * externals either child by child or through this node's plugin.
 */
package syritec.rdl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * Dynamic branch for an external.
 */
public class Dynamic_External extends AbstractTerminal {
    /**
     * Progress of waiting for the enclosing platform: Constructed before the first pass, Scheduled
     * while the platform's completion has been scheduled and is not yet resolved, Done once
     * resolved or when there is no platform to wait on.
     */
    private enum PlatformState {
        Constructed,
        Scheduled,
        Done
    }

    /**
     * Progress of the parameter children: ScheduledExist while waiting for "!root" to resolve,
     * ScheduledComplete while at least one required child is still unresolved, Done when nothing
     * more is waited on.
     */
    private enum ParameterState {
        Constructed,
        ScheduledExist,
        ScheduledComplete,
        Done
    }

    /**
     * Overall plugin phase: Exist after resolveExist has run and children have been scheduled
     * (front end only), Done after completion.
     */
    private enum State {
        Constructed,
        Exist,
        Done
    }
    
    /**
     * Actual record for this external; it is always a leaf and collects the ports handed to it
     * through addPort.
     */
    protected static class Actual extends DefaultActual {
        private List<Port> ports = new Vector<Port>();

        protected void addPort(Port port) {
            ports.add(port);
        }

        @Override
        public List<Port> getPorts() {
            // Read-only view, so ports can only be added through addPort.
            return Collections.unmodifiableList(ports);
        }

        @Override
        public boolean isLeafTerminal() {
            return true;
        }

        /**
         * As a leaf it has no children of its own, so "children connected" reduces to this node's
         * own connection state.
         */
        @Override
        boolean childrenConnected() {
            return isConnected();
        }
    }

    private ParameterState parameterState = ParameterState.Constructed;
    private PlatformState platformState = PlatformState.Constructed;
    private State state = State.Constructed;
    /**
     * Filled from the plugin after resolveExist; index i refers to the i-th Parameter_Value child.
     * A false entry lets that argument stay unresolved without holding back resolution, while null
     * or a mask shorter than the argument list means every argument is waited on.
     */
    private boolean[] completeMask = null;
    /**
     * Set only inside resolve; while null, typeMatch and unify fall back to child-by-child
     * comparison for back ends and fail for front ends.
     */
    private Plugin plugin = null;
    /**
     * Number of "argument_" children created so far; it is both the next argument index and the
     * value of size().
     */
    private int argumentCount = 0;

    /**
     * Creates a new instance of Dynamic_External.
     *
     * @param _name -
     *      The name of the external object.
     *
     * @param _parent - 
     *      The parent of this object.
     *
     * @param _original -
     *      The definition that this instance represents.
     */
    public Dynamic_External(
        String _name, 
        Terminal.Branch _parent, 
        Location _location, 
        Indirect.Branch _original,
        Parameter root
    ) {
        // Terminal-parent constructor: always creates an Actual and a ProxyBranch with no dynamic
        // parent, then points both the proxy and the Actual back at this node.
        super(
            _name, 
            _parent, 
            1, 
            _location, 
            _original,
            new ProxyBranch(null), 
            true, 
            new Actual()
        );
        
        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);
        
        // The root parameter is copied by value under the reserved name "!root"; names starting
        // with '!' are skipped everywhere arguments are collected.
        if(root != null) {
            root.copy(
                "!root", 
                (Terminal.Branch)getTerminalNode(), 
                root.isOpaque(), 
                root.getLocation(), 
                (Indirect.Branch)root.getIndirectNode(), 
                true
            );
        }
    }
    
    /**
     * Dynamic-parent constructor: an Actual is created only when backEnd is requested or the
     * parent's concrete parent is a platform, otherwise getTerminalActual() stays null, which
     * changes the outcome of isBackEnd.
     */
    public Dynamic_External(
        String _name, 
        Dynamic.Branch _parent, 
        Location _location, 
        Indirect.Branch _original, 
        Parameter root,
        boolean backEnd
    ) {
        super(
            _name, 
            _parent, 
            1, 
            _location, 
            _original, 
            new ProxyBranch(_parent), 
            true,
            (backEnd || platformParent(_parent)) ? 
                new Actual() : 
                null
        );
        
        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        // Needed because this constructor may have passed a null Actual.
        if(getTerminalActual() != null) {
            ((DefaultActual)getTerminalActual()).setTerminal(this);
        }
        
        if(root != null) {
            root.copy(
                "!root", 
                (Terminal.Branch)getTerminalNode(), 
                root.isOpaque(), 
                root.getLocation(), 
                (Indirect.Branch)root.getIndirectNode(), 
                true
            );
        }
    }
    
    /**
     * True only when the parent's concrete parent is a Dynamic_Platform; a null parent or a null
     * concrete parent gives false.
     */
    private static boolean platformParent(Dynamic.Node _parent) {
        if(_parent == null) {
            return false;
        }
        
        Dynamic.Node node = _parent.getConcreteParent();
        if(node == null) {
            return false;
        }
        
        return node.getDynamic() instanceof Dynamic_Platform;
    }

    /**
     * Creates an actual copy of this node with a new parent.
     *
     * @param _name -
     *      The name of the new node.
     *
     * @param _parent -
     *      The parent of the copy.
     *
     * @param _original -
     *      The definition that this instance represents.
     *
     * @param byValue
     *      When true the copy is disconnected from the source; when false the
     *      copy is connected to the source (still related).
     *
     * @return
     *      A copy of this branch with a new parent.
     */
    public Terminal copy(
        String _name, 
        Terminal.Branch _parent, 
        boolean isOpaque, 
        Location _location,
        Indirect.Branch _original, 
        boolean byValue
    ) {
        // Passes a null root, so the constructor adds no "!root" child of its own.
        Dynamic_External retVal = new Dynamic_External(
            _name, 
            _parent, 
            _location, 
            _original, 
            null
        );
        // Carrying the count over keeps later addParameterConnections calls on the copy numbering
        // after the source's arguments.
        retVal.argumentCount = argumentCount;
        
        childCopy(retVal, byValue);
        return retVal;
    }
    
    public Terminal copy(
        String _name, 
        Dynamic.Branch _parent, 
        boolean isOpaque, 
        Location _location,
        Indirect.Branch _original, 
        boolean byValue
    ) {
        // Passing whether the source has an Actual as backEnd keeps a copied back end a back end,
        // even if its new parent is not under a platform.
        Dynamic_External retVal = new Dynamic_External(
            _name, 
            _parent, 
            _location, 
            _original, 
            null, 
            getTerminalActual() != null
        );
        retVal.argumentCount = argumentCount;
        
        childCopy(retVal, byValue);
        return retVal;
    }
    
    /**
     * Not supported: an external cannot be rooted at a static leaf.
     */
    public Terminal copy(
        String _name, 
        Static.Branch _parent, 
        boolean _isAlias, 
        boolean isOpaque, 
        Location _location, 
        Indirect.Branch _original, 
        boolean byValue
    ) {
        // Always throws; externals may only hang under terminal or dynamic branches.
        throw new UnsupportedOperationException(
            "Cannot create an external which is rooted at a static leaf!"
        );
    }
    
    /**
     * This function cannot be supported on Dynamic_External.
     */
    public void addDeclarationList(List declList) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Add a list of parameter value connections as dynamic children.
     *
     * @param connList -
     *      The list of connections.
     *
     */
    public void addParameterConnections(List connList) {
        // One Parameter_Value child per connection, numbered after the existing ones: with
        // argumentCount 2 and three connections the children are argument_2, argument_3 and
        // argument_4, and the count becomes 5.
        for(int i = 0; i < connList.size(); i++) {
            new Parameter_Value(
                "argument_" + (i+argumentCount),
                (Terminal.Branch)getTerminalNode(),
                null,
                null,
                null
            );
        }
        
        argumentCount += connList.size();
        // The children are created before the superclass processes the same list.
        super.addParameterConnections(connList);
    }
    
    public boolean typeMatch(Dynamic _dynamic) {
        if(!(_dynamic instanceof Dynamic_External)) {
            return false;
        } else if(plugin == null) {
            if(isBackEnd() && ((Dynamic_External)_dynamic).isBackEnd()) {
                // Walks the UnifyFilter views of both dynamic branches in step.
                Pair.Iterator<
                    Map.Entry<String, Dynamic.Node>, 
                    Map.Entry<String, Dynamic.Node>
                > i = new Pair.Iterator<
                    Map.Entry<String, Dynamic.Node>, 
                    Map.Entry<String, Dynamic.Node>
                >(
                    new UnifyFilter<String, Dynamic.Node>(
                        (Dynamic.Branch)getDynamicNode()
                    ),
                    new UnifyFilter<String, Dynamic.Node>(
                        (Dynamic.Branch)_dynamic.getDynamicNode()
                    )
                );
                
                while(i.hasNext()) {
                    Pair<
                        Map.Entry<String, Dynamic.Node>, 
                        Map.Entry<String, Dynamic.Node>
                    > pair = i.next();
                    
                    // A null side means one branch ran out of children first, so the counts
                    // differ; differing keys or any child type mismatch also fails the whole
                    // match.
                    if(pair.a == null || pair.b == null) {
                        return false;
                    } else if(!pair.a.getKey().equals(pair.b.getKey())) {
                        return false;
                    } else if(
                        !pair.a.getValue().getDynamic().typeMatch(
                            pair.b.getValue().getDynamic()
                        )
                    ) {
                        return false;
                    }
                }
                
                return true;
            }
            
            // Front ends without a plugin never match.
            return false;
        }
        
        // With a plugin, the Parameter_Value children of both sides (reserved '!' children
        // excluded) are collected in branch iteration order and judged by this node's plugin
        // alone; the other side's plugin is not consulted.
        Dynamic_External external = (Dynamic_External)_dynamic;
        List<Parameter_Value> leftParams = 
            new Vector<Parameter_Value>(
                ((Terminal.Branch)getTerminalNode()).size()
            );
        List<Parameter_Value> rightParams = 
            new Vector<Parameter_Value>(
                ((Terminal.Branch)external.getTerminalNode()).size()
            );
        
        for(Map.Entry<String, Terminal.Node> entry : 
            (Terminal.Branch)getTerminalNode()
        ) {
            // Reads the first character of the key, so keys are expected to be non-empty.
            if(entry.getKey().charAt(0) != '!' &&
                entry.getValue().getTerminal() instanceof Parameter_Value) {
                leftParams.add((Parameter_Value)entry.getValue().getTerminal());
            }
        }
        
        for(Map.Entry<String, Terminal.Node> entry :
            (Terminal.Branch)external.getTerminalNode()
        ) {
            if(entry.getKey().charAt(0) != '!' &&
                entry.getValue().getTerminal() instanceof Parameter_Value) {
                rightParams.add(
                    (Parameter_Value)entry.getValue().getTerminal()
                );
            }
        }
        
        return plugin.typeMatch(
            leftParams.toArray(new Parameter_Value[0]),
            getLocation(),
            rightParams.toArray(new Parameter_Value[0]),
            external.getLocation()
        );
    }

    /**
     * Determines if another node can be unified with this node and, if so,
     * updates the resolve table and returns true.  If this node cannot unify
     * with another it returns false.
     *
     * @param _dynamic -
     *      The potential node to unify with this node.
     *
     * @param resolveTable -
     *      The resolve table for the system.
     */
    public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
        // Same structure as typeMatch, but child pairs are unified recursively against the shared
        // resolve table, so earlier pairs may already have updated the table when a later pair
        // fails.
        if(!(_dynamic instanceof Dynamic_External)) {
            return false;
        } else if(plugin == null) {
            if(isBackEnd() && ((Dynamic_External)_dynamic).isBackEnd()) {
                Pair.Iterator<
                    Map.Entry<String, Dynamic.Node>, 
                    Map.Entry<String, Dynamic.Node>
                > i = new Pair.Iterator<
                    Map.Entry<String, Dynamic.Node>, 
                    Map.Entry<String, Dynamic.Node>
                >(
                    new UnifyFilter<String, Dynamic.Node>(
                        (Dynamic.Branch)getDynamicNode()
                    ),
                    new UnifyFilter<String, Dynamic.Node>(
                        (Dynamic.Branch)_dynamic.getDynamicNode()
                    )
                );
                
                while(i.hasNext()) {
                    Pair<
                        Map.Entry<String, Dynamic.Node>, 
                        Map.Entry<String, Dynamic.Node>
                    > pair = i.next();
                    
                    if(pair.a == null || pair.b == null) {
                        return false;
                    } else if(!pair.a.getKey().equals(pair.b.getKey())) {
                        return false;
                    } else if(
                        !pair.a.getValue().getDynamic().unify(
                            pair.b.getValue().getDynamic(),
                            resolveTable
                        )
                    ) {
                        return false;
                    }
                }
                
                return true;
            }
            
            return false;
        }
        
        // With a plugin, arguments are gathered from the dynamic branches here, whereas typeMatch
        // gathers them from the terminal branches.
        Dynamic_External external = (Dynamic_External)_dynamic;
        List<Parameter_Value> leftParams = 
            new Vector<Parameter_Value>(
                ((Dynamic.Branch)getDynamicNode()).size()
            );
        List<Parameter_Value> rightParams = 
            new Vector<Parameter_Value>(
                ((Dynamic.Branch)_dynamic.getDynamicNode()).size()
            );
        
        for(Map.Entry<String, Dynamic.Node> entry :
            (Dynamic.Branch)getDynamicNode()
        ) {
            if(entry.getKey().charAt(0) != '!') {
                if(entry.getValue().getDynamic() instanceof Parameter_Value) {
                    leftParams.add(
                        (Parameter_Value)entry.getValue().getDynamic()
                    );
                }
            }
        }
        
        for(Map.Entry<String, Dynamic.Node> entry : 
            (Dynamic.Branch)_dynamic.getDynamicNode()
        ) {
            if(entry.getKey().charAt(0) != '!') {
                if(entry.getValue().getDynamic() instanceof Parameter_Value) {
                    rightParams.add(
                        (Parameter_Value)entry.getValue().getDynamic()
                    );
                }
            }
        }
        
        // The plugin decides the unification and receives the resolve table to record its results.
        return plugin.unify(
            leftParams.toArray(new Parameter_Value[0]),
            getLocation(),
            rightParams.toArray(new Parameter_Value[0]),
            external.getLocation(),
            resolveTable
        );
    }

    /**
     * Add a dynamic and/or static identifiers to the resolve table as possible
     * resolutions to this branch.
     *
     * @param resolveTable -
     *      The resolve table for the system.
     *
     * @param markSet -
     *      The tracking set for cycle detection.
     *
     * @param callback -
     *      Indicates that this callback has been scheduled by the resolve 
     *      table.
     *
     * @param general -
     *      Indicates that this callback is for general resolution.
     */
    protected boolean resolve(
        ResolveTable resolveTable, 
        Set<String> markSet, 
        boolean callback, 
        boolean general
    ) {
        // Called repeatedly; only the first, non-callback call resolves the children, and later
        // callback passes only advance the state machines below.
        boolean retVal = true;
        if(!callback) {
            if(!super.resolveChildren(resolveTable, markSet, general)) {
                retVal = false;
            }
        }
        
        // Identifier addressing this node's "!root" child.
        DynamicIdentifier rootID = new DynamicIdentifier(getDynamicNode(), 0, null);
        rootID.add("!root");
        switch(parameterState) {
            case Constructed:
                // The identifier is re-based before the root's completion is scheduled with this
                // node as the callback target.
                rootID.rootBase();
                if(
                    resolveTable.schedule(
                        rootID, 
                        this, 
                        markSet, 
                        ResolveTable.Stage.Complete, 
                        general, 
                        true
                    ) == null
                ) {
                    // A null result from schedule moves to ScheduledExist, where later passes poll
                    // the root; any other result moves straight on.
                    parameterState = ParameterState.ScheduledExist;
                } else {
                    parameterState = ParameterState.ScheduledComplete;
                }
                break;
            case ScheduledExist:
                // Stays in ScheduledExist until "!root" exists and reports itself resolved.
                Dynamic.Node root = rootID.get();
                if(root != null && root.getDynamic().isResolved()) {
                    parameterState = ParameterState.ScheduledComplete;
                }
                break;
            case ScheduledComplete:
                // Set to Done optimistically, then reverted if any required child is still missing
                // or unresolved.
                parameterState = ParameterState.Done;
                // argNumber counts only Parameter_Value children so it lines up with completeMask.
                // With mask {true,false}, an unresolved argument_1 does not hold things back, but
                // an unresolved argument_0 does; non-parameter children always do.
                int argNumber = 0;
                for(Map.Entry<String, Dynamic.Node> entry : 
                    (Dynamic.Branch)getDynamicNode()
                ) {
                    if(entry.getKey().charAt(0) != '!') {
                        DynamicIdentifier childID = new DynamicIdentifier(
                            getDynamicNode(), 
                            0, 
                            null
                        );
                        childID.add(entry.getKey());
                        Dynamic.Node child = childID.get();
        
                        if(child == null || !child.getDynamic().isResolved()) {
                            if(
                                !(
                                    entry.getValue().getDynamic()
                                        instanceof Parameter_Value) ||
                                completeMask == null ||
                                argNumber >= completeMask.length ||
                                completeMask[argNumber]
                            ) {
                                parameterState = ParameterState.ScheduledComplete;
                            }
                        }
                        if(entry.getValue().getDynamic() instanceof Parameter_Value) {
                            argNumber++;
                        }
                    }
                }
                break;
        }
        
        Dynamic_Platform platform = null;
        switch(platformState) {
            case Constructed:
                platform = getPlatform();
                // With a platform present, its completion is scheduled; a null result means
                // waiting (Scheduled), while no platform or a non-null result finishes the
                // platform wait at once.
                if(
                    platform != null &&
                    resolveTable.schedule(
                        (DynamicIdentifier)platform.getDynamicNode().getLocation(), 
                        this, 
                        markSet, 
                        ResolveTable.Stage.Complete, 
                        general,
                        true
                    ) == null
                ) {
                    platformState = PlatformState.Scheduled;
                } else {
                    platformState = PlatformState.Done;
                }
                break;
            case Scheduled:
                // Re-fetched each pass; Scheduled is only entered when a platform was found.
                platform = getPlatform();
                if(platform.isResolved()) {
                    platformState = PlatformState.Done;
                }
                break;
        }
        
        // Plugin existence phase: runs once, when parameters are at least ScheduledComplete, the
        // external is still Constructed and the platform wait is over.
        if(
            (
                parameterState.equals(ParameterState.ScheduledComplete) ||
                parameterState.equals(ParameterState.Done)
            ) && state.equals(State.Constructed) && 
            platformState.equals(PlatformState.Done)
        ) {
            Pair<Parameter_Value, String> rootPair = getRoot();
            
            // The plugin name is the literal of "!root"; a missing literal or unknown plugin is an
            // error only for front ends.
            if(
                rootPair.b == null || 
                resolveTable.getPlugin(rootPair.b) == null
            ) {
                if(isBackEnd()) {
                    // Back ends return early and stay Constructed, so this gate is evaluated again
                    // on a later pass.
                    return true;
                }
                resolveTable.log(new DefaultMessage(
                    getLocation(), 
                    new UnresolvedMessageClass("PluginNotFound"), 
                    rootPair.b,
                    "RDL Front End"
                ));
                retVal = false;
            }

            if(
                retVal
            ) {
                // The platform is only fetched here if the platform switch did not already fetch
                // it during this pass.
                if(platform == null) {
                    platform = getPlatform();
                }
                
                // The plugin is engaged only when filterPlatform accepts; with no platform this
                // requires that no "!filter" child exists, since filterPlatform(null) returns
                // true.
                if(
                    (platform != null || 
                        ((Terminal.Branch)getTerminalNode()).get("!filter") == 
                        null) &&
                    filterPlatform(platform)
                ) {
                    List<Parameter_Value> params = 
                        new Vector<Parameter_Value>(
                            ((Dynamic.Branch)getDynamicNode()).size()
                        );
                        
                    for(Map.Entry<String, Dynamic.Node> entry : 
                        (Dynamic.Branch)getDynamicNode()
                    ) {
                        if(entry.getKey().charAt(0) != '!') {
                            if(
                                entry.getValue().getDynamic() 
                                    instanceof Parameter_Value
                            ) {
                                params.add(
                                    (Parameter_Value)entry.getValue().getDynamic()
                                );
                            }
                        }
                    }
                    
                    // Stored so later typeMatch and unify calls go through the plugin.
                    plugin = resolveTable.getPlugin(rootPair.b);
                    plugin.resolveExist(
                        this, 
                        params.toArray(new Parameter_Value[0]), 
                        resolveTable, 
                        getLocation()
                    );
                    // Read after resolveExist, so the plugin can decide which arguments must be
                    // complete.
                    completeMask = plugin.getCompleteMask();
                }
            }
            
            // Back ends finish in this pass without a plugin resolveComplete call.
            if(isBackEnd()) {
                state = State.Done;
                parameterState = ParameterState.Done;
                resolveComplete(resolveTable, markSet, general);
                return true;
            } else {
                // Front ends schedule completion of every non-reserved child; a null schedule
                // result for a child that the mask requires reverts parameterState to
                // ScheduledComplete, so a later pass rechecks the children.
                state = State.Exist;
                int argNumber = 0;
                parameterState = ParameterState.Done;
                for(Map.Entry<String, Dynamic.Node> entry : 
                    (Dynamic.Branch)getDynamicNode()
                ) {
                    if(entry.getKey().charAt(0) != '!') {
                        DynamicIdentifier childID = new DynamicIdentifier(
                            getDynamicNode(), 
                            0, 
                            null
                        );
                        childID.add(entry.getKey());
                        childID.rootBase();
            
                        if(
                            resolveTable.schedule(
                                childID, 
                                this, 
                                markSet, 
                                ResolveTable.Stage.Complete, 
                                general, 
                                true
                            ) == null
                        ) {
                            if(
                                !(
                                    entry.getValue().getDynamic()
                                        instanceof Parameter_Value) ||
                                completeMask == null ||
                                argNumber >= completeMask.length ||
                                completeMask[argNumber]
                            ) {
                                parameterState = ParameterState.ScheduledComplete;
                            }
                        }
                        if(entry.getValue().getDynamic() instanceof Parameter_Value) {
                            argNumber++;
                        }
                    }
                }
            }
        }
        
        // Completion phase: reached in the same pass when no child had to be waited on, otherwise
        // on a later callback after the ScheduledComplete check settles on Done.
        if(
            parameterState.equals(ParameterState.Done) &&
            state.equals(State.Exist)
        ) {
            Pair<Parameter_Value, String> rootPair = getRoot();
            
            if(
                rootPair.b == null || 
                resolveTable.getPlugin(rootPair.b) == null
            ) {
                // The plugin lookup is repeated; on failure the plugin is skipped, but
                // resolveComplete below still runs and false is returned.
                retVal = false;
            }
            
            if(retVal) {
                List<Parameter_Value> params = 
                    new Vector<Parameter_Value>(
                        ((Dynamic.Branch)getDynamicNode()).size()
                    );
                    
                for(Map.Entry<String, Dynamic.Node> entry : 
                    (Dynamic.Branch)getDynamicNode()
                ) {
                    if(entry.getKey().charAt(0) != '!') {
                        if(
                            entry.getValue().getDynamic() 
                                instanceof Parameter_Value
                        ) {
                            params.add(
                                (Parameter_Value)entry.getValue().getDynamic()
                            );
                        }
                    }
                }
                
                // Marked Done before the plugin call, so this phase cannot run again.
                state = State.Done;
                resolveTable.getPlugin(rootPair.b).resolveComplete(
                    this, 
                    params.toArray(new Parameter_Value[0]), 
                    resolveTable, 
                    resolveTable, 
                    getLocation()
                );
            }
            resolveComplete(resolveTable, markSet, general);
        }
        
        return retVal;
    }
    
    /**
     * Returns (root parameter, its literal), (root parameter, null) when the value is not a
     * literal, or (null, null) when there is no "!root" Parameter_Value.
     */
    public Pair<Parameter_Value, String> getRoot() {
        Dynamic.Node node = 
            ((Dynamic.Branch)getDynamicNode()).get("!root");
        if(node != null && node.getDynamic() instanceof Parameter_Value) {
            Parameter_Value param = (Parameter_Value)node.getDynamic();
            
            if(param.getValue().getLiteral() != null) {
                return new Pair<Parameter_Value, String>(
                    param, 
                    param.getValue().getLiteral()
                );
            } else {
                return new Pair<Parameter_Value, String>(param, null);
            }
        }
        
        return new Pair<Parameter_Value, String>(null, null);
    }
    
    /**
     * Zero-based index matching the "argument_N" names created by addParameterConnections; (null,
     * null) when no such parameter exists.
     */
    public Pair<Parameter_Value, Value> getArgument(int index) {
        Dynamic.Node node = 
            ((Dynamic.Branch)getDynamicNode()).get("argument_" + index);
        if(node != null && node.getDynamic() instanceof Parameter_Value) {
            Parameter_Value param = (Parameter_Value)node.getDynamic();
            
            return new Pair<Parameter_Value, Value>(param, param.getValue());
        }
        
        return new Pair<Parameter_Value, Value>(null, null);
    }
    
    /**
     * Returns null when there is no filter, (literal, null) for a language filter, (null,
     * identifier) for a platform filter, and (null, null) when the filter value is neither.
     */
    public Pair<String, StaticIdentifier> getFilter() {
        Dynamic.Node node = 
            ((Dynamic.Branch)getDynamicNode()).get("!filter");
        if(node != null && node.getDynamic() instanceof Parameter_Value) {
            Parameter_Value param = (Parameter_Value)node.getDynamic();
            
            if(param.getValue().getLiteral() != null) {
                return new Pair<String, StaticIdentifier>(
                    param.getValue().getLiteral(), null
                );
            } else if(param.getValue().getStaticIdentifier() != null) {
                return new Pair<String, StaticIdentifier>(
                    null, param.getValue().getStaticIdentifier()
                );
            } else {
                return new Pair<String, StaticIdentifier>(null, null);
            }
        }
        
        return null;
    }
    
    public boolean filterPlatform(Dynamic_Platform platform) {
        // No platform means nothing to filter against, so it is accepted.
        if(platform == null) {
            return true;
        }
        
        Pair<String, StaticIdentifier> filter = getFilter();
        if(filter == null) {
            // No filter
            return true;
        } else if(filter.a == null && filter.b == null) {
            // Invalid filter
            return false;
        } else if(filter.a != null) {
            // Filter on language
            Pair<Parameter_Value, String> languageRoot =
                platform.getLanguage() == null ? null : platform.getLanguage().getRoot();
                
            if(languageRoot == null) {
                // Unable to determine the current language
                return true;
            }
            
            // An exact string comparison; a language without a literal root (null) never matches.
            return filter.a.equals(languageRoot.b);
        } else {
            // Filter on platform
            Static.Node node = filter.b.get();
            if(node == null) {
                return false;
            }
            Static.Node other;
            // For a platform reached through an indirect node, the static node behind that
            // indirect's root is used instead of the platform's own.
            if(platform.getIndirectNode() != null) {
                other = 
                    platform.getIndirectNode().getRoot().getIndirect().
                    getStaticNode();
            } else {
                other = platform.getStaticNode();
            }
            if(node == other) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Counts only the arguments created by addParameterConnections, not the reserved '!' children.
     */
    public int size() {
        return argumentCount;
    }
    
    /**
     * Back end when the name starts with '!' or is "language", when an Actual exists, or when a
     * "!filter" child exists; a non-null name must be non-empty.
     */
    public boolean isBackEnd() {
        if(
            (
                getTerminalNode().getName() != null && 
                (
                    getTerminalNode().getName().charAt(0) == '!' ||
                    getTerminalNode().getName().equals("language")
                )
            ) ||
            getTerminalActual() != null ||
            ((Terminal.Branch)getTerminalNode()).get("!filter") != null
        ) {
            return true;
        }
        
        return false;
    }
    
    public boolean isFrontEnd() {
        return !isBackEnd();
    }
    
    private Dynamic_Platform getPlatform() {
        // Climbs past any Dynamic_Unit ancestors to the first other ancestor.
        Dynamic.Node node = getDynamicNode().getConcreteParent();
        Dynamic_Platform platform = null;

        while(node != null && node.getDynamic() instanceof Dynamic_Unit) {
            node = node.getConcreteParent();
        }
        
        if(node != null) {
            // A map supplies its own platform; any other ancestor is cast directly to
            // Dynamic_Platform, and null is returned when no ancestor remains.
            if(node.getDynamic() instanceof Dynamic_Map) {
                platform = ((Dynamic_Map)node.getDynamic()).getPlatform();
            } else {
                platform = (Dynamic_Platform)node.getDynamic();
            }
        }
        
        return platform;
    }
}
