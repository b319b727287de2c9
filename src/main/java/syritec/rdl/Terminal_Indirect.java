package syritec.rdl;

import java.util.HashSet;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * The <code>Terminal_Indirect</code> implements a hidden terminal that
 * is resolved into an reference to an actual terminal object.
 */
public class Terminal_Indirect extends AbstractTerminal {

    /**
     * Implements the terminal value contained by this terminal
     * reference.
     * <p>
     * The terminal reference has no actual connection. Instead,
     * it has one child reference.
     */
    protected static class Actual extends DefaultActual {
        /**
         * Check if children are connected.
         * @return false (no children).
         */
        @Override
        boolean childrenConnected() { return false; }
    }

    /**
     * State of object during the <code>resolve()</code> sequence.
     */
    private enum State { Constructed, Scheduled, Done }
    /**
     * State of this object within the <code>resolve</code>
     * sequence.
     */
    private State state = State.Constructed;

    /**
     * Create an instance of a <code>Terminal_Indirect</code>
     * @param _name             Name of the terminal.
     * @param _parent           Parent container of this terminal.
     * @param _location         Location where constructed.
     * @param _target           Parameter for representing target of indirect terminal.
     * @param _original         Tracks the original indirect object (or null).
     */
    public Terminal_Indirect(String _name, Terminal.Branch _parent,
                             Location _location, Indirect.Branch _original,
                             Parameter _target) {
        // The proxy and actual are created before this object exists, so they are linked to it
        // right after super. In a terminal container the proxy gets no dynamic parent.
        super(_name, _parent, 0, _location, _original,
                new ProxyBranch(null), true, new Actual());

        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);

        /*
         * Add the !target parameter (empty if not specified).
         */
        if (_target != null)
            _target.copy("!target", (Terminal.Branch)getTerminalNode(),
            _target.isOpaque(), _target.getLocation(), (Indirect.Branch)_target.getIndirectNode(), true);
        else
            new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), _location, null, null);
    }

    /**
     * Create an instance of a <code>Terminal_Indirect</code>
     * @param _name             Name of the terminal.
     * @param _parent           Parent container of this terminal.
     * @param _location         Location where constructed.
     * @param _target           Parameter for representing target of indirect terminal.
     * @param _original         Tracks the original indirect object (or null).
     */
    public Terminal_Indirect(String _name, Dynamic.Branch _parent,
                             Location _location, Indirect.Branch _original,
                             Parameter _target) {
        // In a dynamic context the proxy branch is given the dynamic parent; the other two
        // constructors pass null.
        super(_name, _parent, 0, _location, _original,
                new ProxyBranch(_parent), true, new Actual());

        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);

        /*
         * Add the !target parameter (empty if not specified).
         */
        if (_target != null)
            _target.copy("!target", (Terminal.Branch)getTerminalNode(),
                    _target.isOpaque(), _target.getLocation(), (Indirect.Branch)_target.getIndirectNode(), true);
        else
            new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), _location, null, null);
    }

    /**
     * Create an instance of a <code>Terminal_Indirect</code>
     * @param _name             Name of the terminal.
     * @param _parent           Parent container of this terminal.
     * @param _isAlias          Indicate this terminal is an alias.
     * @param _location         Location where constructed.
     * @param _target           Parameter for representing target of indirect terminal.
     * @param _original         Tracks the original indirect object (or null).
     */
    public Terminal_Indirect(String _name, Static.Branch _parent, boolean _isAlias,
                             Location _location, Indirect.Branch _original,
                             Parameter _target) {
        super(_name, _parent, _isAlias, 0, _location, _original,
                new ProxyBranch(null), true, new Actual());

        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);

        /*
         * Add the !target parameter (empty if not specified).
         */
        if (_target != null)
            _target.copy("!target", (Terminal.Branch)getTerminalNode(),
                    _target.isOpaque(), _target.getLocation(), (Indirect.Branch)_target.getIndirectNode(), true);
        else
            new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), _location, null, null);
    }

    /**
     * Creates a copy of the <code>Terminal_Indirect</code> object.
     * @param _name             Name of member being copied.
     * @param _parent           Parent container of this terminal.
     * @param _isAlias          Indicate this terminal is an alias.
     * @param isOpaque          Opaque terminal.
     * @param _location         Source location to assign to member.
     * @param byValue           If true, create a copy of any children.
     *                          Otherwise, child references the same underlying object.
     * @param _original         Tracks the original indirect object (or null).
     * @return  New instance.
     */
    public Terminal copy(String _name, Static.Branch _parent, boolean _isAlias,
                         boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        // A null target makes the constructor add an empty !target. The children of this terminal
        // are then carried over by childCopy according to byValue; isOpaque is not used here.
        Terminal_Indirect retVal = new Terminal_Indirect(_name, _parent, _isAlias, _location, _original, null);
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * Creates a copy of the <code>Terminal_Indirect</code> object.
     * @param _name             Name of member being copied.
     * @param _parent           Parent container of this terminal.
     * @param isOpaque          Opaque terminal.
     * @param _location         Source location to assign to member.
     * @param byValue           If true, create a copy of any children.
     *                          Otherwise, copy references any underlying object.
     * @param _original         Tracks the original indirect object (or null).
     * @return  New instance.
     */
    public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
                         Location _location, Indirect.Branch _original, boolean byValue) {
        /*
         * Create an indirect copy.
         */
        Terminal_Indirect retVal = new Terminal_Indirect(_name, _parent, _location, _original, null);
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * Creates a copy of the <code>Terminal_Indirect</code> object.
     * @param _name             Name of terminal being copied.
     * @param _parent           Parent container of this terminal.
     * @param isOpaque          Opaque terminal.
     * @param _location         Source location to assign to member.
     * @param byValue           If true, create a copy of any children.
     *                          Otherwise, copy references any underlying object.
     * @param _original         Tracks the original indirect object (or null).
     * @return  New instance.
     */
    public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque,
                         Location _location, Indirect.Branch _original, boolean byValue) {
        /*
         * Create an indirect copy.
         */
        Terminal_Indirect retVal = new Terminal_Indirect(_name, _parent, _location, _original, null);
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * Resolves the <i>!target</i> parameter and replaces this terminal
     * with a copy of the target terminal.
     * @param resolveTable  Resolve table containing symbols.
     * @param markSet       Resolve work marking set (for circular reference detection).
     * @param callback      Callback of container which is assigning symbol.
     * @param general       True, resolve general references. False, resolve references
     *                      for cross-template references.
     * @return              true, if symbol fully resolved. False, if unresolved symbol detected
     *                      (and reported).
     */
    @Override
    public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
        /*
         * Resolve the children
         */
        boolean retVal = true;
        // Children are resolved only on a direct call, not when the container assigning the symbol
        // calls back. A child failure lowers the result, but the !target handling still runs.
        if (!callback && !super.resolveChildren(resolveTable, markSet, general))
            retVal = false;

        /*
         * Resolve the !target parameter.
         */
        DynamicIdentifier targetID = new DynamicIdentifier(getDynamicNode(), 0, null);
        // The identifier names this terminal's own !target child, relative to its dynamic node.
        targetID.add("!target");
        // Resolution moves Constructed to Scheduled to Done. Done is reached at once when
        // scheduling returns a result, or later when the scheduled target turns up resolved. A
        // Done terminal skips the switch and goes straight to the replacement below.
        switch (state) {
            case Constructed:
                targetID.rootBase();
                // If the target cannot yet be tested as complete and the table is not a map, the
                // state stays Constructed and true is returned, so a later call tries the schedule
                // again.
                if (resolveTable.test(targetID, ResolveTable.Stage.Complete) != null || resolveTable.isMap()) {
                    if (resolveTable.schedule(targetID, this, markSet, ResolveTable.Stage.Complete, general, true) != null)
                        state = State.Done;
                    else
                        state = State.Scheduled;
                } else
                    return true;
                break;

            // Scheduled moves to Done only once the target node exists and its dynamic object
            // reports resolved. Otherwise the state is unchanged and the replacement below is
            // skipped on this call.
            case Scheduled: {
                Dynamic.Node target = targetID.get();
                if (target != null && target.getDynamic().isResolved())
                    state = State.Done;
                break;
            }
        }

        /*
         * Check if resolve complete.
         */
        if (state.equals(State.Done)) {

            /*
             * Get references to target according to type.
             */
            Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
            Pair<Parameter_Value, Terminal> typePair = getTargetType();
            Terminal realtarget = null;

            /*
             * Reference parameter.
             */
            if (targetPair.a == null) {
                // This is logged in both general and cross-template passes, because a !target that
                // is not a Parameter_Value is always inconsistent.
                resolveTable.log(new DefaultMessage(getLocation(),
                        new UnresolvedMessageClass("PluginInconsistentParameter"), "!target"));
                retVal = false;
            }

            /*
             * Verify target has a valid target.
             */
            if (retVal && (targetPair.b == null && typePair.b == null)) {
                // With neither an identifier nor a type there is nothing to copy. The message is
                // logged only in the general pass; the cross-template pass just reports false.
                if (general)
                    resolveTable.log(new DefaultMessage(getLocation(),
                            new UnresolvedMessageClass("UnresolvedIndirect"), targetPair.a));
                retVal = false;
            }

            /*
             * Lookup target macro.
             */
            if (retVal) {
                /*
                 * If retrieved type, we are done. Otherwise, we need to lookup
                 * identifier.
                 */
                if (typePair.b == null) {
                    // The mark set holds the targets already being expanded by enclosing resolves.
                    // Meeting this target again means a cycle, e.g. A targets B and B targets A.
                    if (markSet.contains(targetPair.b.toString())) {
                        resolveTable.log(new DefaultMessage(getLocation(),
                                new UnresolvedMessageClass("CircularIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
                        retVal = false;
                    }
                } else
                    realtarget = typePair.b;
                // Proxy registration may move this terminal to another dynamic parent. When that
                // happens this call returns without building the replacement.
                Dynamic.Branch oldParent = getDynamicNode().getParent();
                resolveTable.proxy(this);
                if (getDynamicNode().getParent() != oldParent) return retVal;
            }
            // A null realtarget here means the target was given as an identifier, so the static
            // node it names must be looked up.
            if (retVal && realtarget == null) {
                Static.Node staticNode = targetPair.b.get();
                if (staticNode == null) {
                    if (general)
                        resolveTable.log(new DefaultMessage(getLocation(),
                                new UnresolvedMessageClass("UnresolvedIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
                    retVal = false;
                } else {
                    // Only a Terminal can stand in for this terminal; any other static object is
                    // reported as a bad identifier.
                    if (staticNode.getStatic() instanceof Terminal)
                        realtarget = (Terminal)staticNode.getStatic();
                    else {
                        if (general)
                            resolveTable.log(new DefaultMessage(getLocation(),
                                    new UnresolvedMessageClass("BadTerminalIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
                        retVal = false;
                    }
                }
            }

            /*
             * If found, then update with new value
             */

            if (retVal) {
                // The copy takes this terminal's place: the static parent first, then the terminal
                // parent, else the dynamic parent. It is copied by value only when the target came
                // from an identifier; a target given as a type is copied by reference.
                Terminal copy;
                if (getStaticNode() != null)
                    copy = (Terminal)realtarget.copy(getStaticNode().getName(), getStaticNode().getParent(),
                            isAlias(), realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), targetPair.b != null);
                else if (getTerminalNode().getParent() != null)
                    copy = realtarget.copy(getTerminalNode().getName(), getTerminalNode().getParent(),
                            realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), targetPair.b != null);
                else
                    copy = (Terminal)realtarget.copy(getTerminalNode().getName(), getDynamicNode().getParent(),
                            realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), targetPair.b != null);

                /*
                 * Copy over the connections (if possible).
                 */
                if (getTerminalActual() != null) {
                    // Connections carry over only when both actuals are DefaultActual; otherwise
                    // the copy starts without them.
                    Terminal.Actual copyActual = copy.getTerminalActual();
                    if (copyActual instanceof DefaultActual && getTerminalActual() instanceof DefaultActual)
                        ((DefaultActual)copyActual).copyConnections((DefaultActual)getTerminalActual());
                }

                /*
                 * Add symbol to the mark set. Copy to avoid introducing
                 * additional branching between resolution levels.
                 */
                Set<String> newMarkSet = new HashSet<String>(markSet);
                // A fresh set keeps marks added here out of sibling branches. A type target is
                // marked by its dynamic node's string form.
                if (targetPair.b != null)
                    newMarkSet.add(targetPair.b.toString());
                else if (typePair.b != null)
                    newMarkSet.add(typePair.b.getDynamicNode().toString());


                /*
                 * Resolve the copy, either as a dynamic object or
                 * through its own resolve.
                 */
                if (copy instanceof AbstractDynamic) {
                    // A dynamic copy resolves with callback false so that its own children are
                    // resolved as well.
                    if (!((AbstractDynamic)copy).resolve(resolveTable, newMarkSet, false, general))
                        retVal = false;
                } else {
                    if (!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap()))
                        retVal = false;
                }
            }

            /*
             * Complete the resolve of this terminal.
             */
            resolveComplete(resolveTable, markSet, general);
        }

        return retVal;
    }

    /**
     * Checks if this terminal type matches the passed expression.
     * @param   _dynamic    Object to compare with this terminal.
     * @return  true, if objects have the same type. False otherwise.
     */
    public boolean typeMatch(Dynamic _dynamic) {

        /*
         * Expressions must be terminals.
         */
        if (!(_dynamic instanceof Terminal)) return false;

        /*
         * Handle the case of when we have two terminal indirects
         */
        if (_dynamic instanceof Terminal_Indirect) {
            /*
             * Only one can have an unresolved static identifier
             * at this stage.
             */
            if (getTargetID().b != null
                    && ((Terminal_Indirect)_dynamic).getTargetType().b != null)
                return false;
            // One side still holds an unresolved identifier while the other has a realized type,
            // so the two cannot be compared yet and the match fails.
            if (getTargetType().b != null
                    && ((Terminal_Indirect)_dynamic).getTargetID().b != null)
                return false;

            // The other indirect may lack !target; an empty one is made so that the value
            // comparison can still run.
            Dynamic.Node dynParamNode = ((Dynamic.Branch)_dynamic.getDynamicNode()).get("!target");
            Parameter_Value param;
            if (dynParamNode == null)
                param = new Parameter_Value("!target", (Dynamic.Branch)_dynamic.getDynamicNode(), null, null, null);
            else
                param = (Parameter_Value)dynParamNode.getDynamic();

            /*
             * Compare parameter values.
             * If parameter not found, then we need to construct it.
             */
            Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
            // Only the local pair gets the empty placeholder. The comparison needs a value even
            // when this terminal has no !target.
            if (targetPair.a == null)
                targetPair.a = new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), null, null, null);

            return targetPair.a.getValue().equals(param.getValue());

        }

        /*
         * Next handle the case when we still have an identifier.
         * Check the static node at the root of the indirect
         * against the identifier.
         */
        if (getTargetID().b != null) {
            // While this side is still an identifier, it matches an expression whose indirect
            // chain starts at the static node that the identifier names. The node is compared
            // either by location or by lookup identity.
            Indirect.Node indirectRoot = _dynamic.getIndirectNode();
            if (indirectRoot != null) {
                indirectRoot = indirectRoot.getRoot();
                if (indirectRoot.getIndirect().getStaticNode() != null) {
                    Static.Node node = indirectRoot.getIndirect().getStaticNode();
                    if (getTargetID().b.equals(node.getLocation())) return true;
                    if (getTargetID().b.get() == node) return true;
                }
            }
            return false;
        }

        /*
         * If we have realized the type, simply use its type matching rules.
         * Morph the expression into the parameter value.
         */
        Terminal terminal = (Terminal)_dynamic;
        // Without a !target an empty parameter is compared against the expression. With a realized
        // type the type's own matching rules decide.
        Pair<Parameter_Value, Terminal> targetType = getTargetType();
        if (targetType.a == null)
            targetType.a = new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), null, null, null);
        else if (targetType.b != null)
            return targetType.b.typeMatch(_dynamic);

        /*
         * Compare the parameter value.
         */
        return targetType.a.getValue().equals(new Value(terminal, null));
    }

    /**
     * Unify this <code>Terminal_Indirect</code> with an expression.
     * @param _dynamic      Expression to be unified with this <code>Terminal_Indirect</code>.
     * @param resolveTable  Results table/pipeline used to track unification errors and other messages.
     * @return              True if unified. Null if it could not
     *                      be determined (not enough information). False, if the unification failed.
     */
    public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {

        /*
         * Expressions must be terminals.
         */
        if (!(_dynamic instanceof Terminal)) return false;

        /*
         * Handle the case of when we have two terminal indirects
         */
        if (_dynamic instanceof Terminal_Indirect) {
            /*
             * Only one can have an unresolved static identifier
             * at this stage.
             */
            if (getTargetID().b != null
                    && ((Terminal_Indirect)_dynamic).getTargetType().b != null)
                return null;
            // The same mixed identifier/type case as in typeMatch gives null (undetermined) here
            // instead of false, so the caller can retry later.
            if (getTargetType().b != null
                    && ((Terminal_Indirect)_dynamic).getTargetID().b != null)
                return null;

            Dynamic.Node dynParamNode = ((Dynamic.Branch)_dynamic.getDynamicNode()).get("!target");
            Parameter_Value param;
            if (dynParamNode == null)
                param = new Parameter_Value("!target", (Dynamic.Branch)_dynamic.getDynamicNode(), null, null, null);
            else
                param = (Parameter_Value)dynParamNode.getDynamic();

            /*
             * Unify parameter values.
             * If parameter not found, then we need to construct it.
             */
            Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
            if (targetPair.a == null)
                targetPair.a = new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), null, null, null);

            return targetPair.a.unify(param, resolveTable);

        }

        /*
         * While we still have an unresolved identifier, the result
         * cannot be determined.
         */
        if (getTargetID().b != null) {
            // An unresolved identifier cannot be unified yet; null asks the caller to try again
            // after resolution.
            return null;
        }

        /*
         * If we have realized the type, simply use its unification rules.
         * Morph the expression into the parameter value.
         */
        Pair<Parameter_Value, Terminal> targetType = getTargetType();
        // Without a !target an empty parameter is unified with the expression wrapped as a Value;
        // a realized type unifies by its own rules.
        if (targetType.a == null)
            targetType.a = new Parameter_Value("!target", (Terminal.Branch)getTerminalNode(), null, null, null);
        else if (targetType.b != null)
            return targetType.b.unify(_dynamic, resolveTable);

        /*
         * Unify the parameter value.
         */
        return targetType.a.getValue().unify(new Value((Terminal)_dynamic, null), resolveTable);
    }

    /**
     * Retrieves the !target <code>Parameter_Value</code> object
     * and its static identifier.
     * @return      Pair containing target parameter.
     */
    private Pair<Parameter_Value, StaticIdentifier> getTargetID() {
        // a is the !target parameter, or null when it is missing or not a Parameter_Value. b is
        // set only when that parameter's value holds a static identifier.
        Terminal.Node node = ((Terminal.Branch)getTerminalNode()).get("!target");
        Parameter_Value param;
        if (node != null && (node.getTerminal() instanceof Parameter_Value)) {
            param = (Parameter_Value)node.getTerminal();
            Value value = param.getValue();
            if (value.getStaticIdentifier() != null)
                return new Pair<Parameter_Value, StaticIdentifier>(param, value.getStaticIdentifier());
            else
                return new Pair<Parameter_Value, StaticIdentifier>(param, null);
        }

        return new Pair<Parameter_Value, StaticIdentifier>(null, null);
    }

    /**
     * Retrieves the !target <code>Parameter_Value</code> object
     * and its terminal value.
     * @return      Pair containing target parameter.
     */
    private Pair<Parameter_Value, Terminal> getTargetType() {

        Terminal.Node node = ((Terminal.Branch)getTerminalNode()).get("!target");
        Parameter_Value param;
        if (node != null && (node.getTerminal() instanceof Parameter_Value)) {
            param = (Parameter_Value)node.getTerminal();
            // b is the terminal held by the value and is null while the target is still an
            // identifier or empty.
            return new Pair<Parameter_Value, Terminal>(param, param.getValue().getTerminal());
        }

        return new Pair<Parameter_Value, Terminal>(null, null);
    }

    /**
     * Indicates whether the target of this proxy is known,
     * either as a type or as an identifier with a base.
     */
    @Override
    public boolean isProxyResolved() {
        // The target counts as known once a type is realized, or once an identifier has a base. An
        // identifier without a base is still unresolved.
        StaticIdentifier staticID = getTargetID().b;
        if (getTargetType().b == null
                && (staticID == null || staticID.getBase() == null))
            return false;
        return true;
    }
}
