package syritec.rdl;

import java.util.Map;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * The <code>Terminal_Struct</code> implements a terminal made of named members.
 */
public class Terminal_Struct extends AbstractTerminal {
    /**
     * The <code>Terminal_Struct.Actual</code> class is used
     * to factor out the actual functionality between the static
     * and dynamic context.
     */
    protected static class Actual extends DefaultActual {
        /**
         * Checks if all children are connected.
         *
         * @return if connected, returns true. Otherwise, false.
         */
        @Override
        boolean childrenConnected() {
            // Member names are assumed to be non-empty, since the first character is read. Names
            // starting with '!' or '$' are special members and do not take part in connection.
            for (Map.Entry<String, Terminal.Node> i : ((Terminal.Branch)terminal.getTerminalNode())) {
                /*
                 * Skip special members.
                 */
                if (i.getKey().charAt(0) == '!' || i.getKey().charAt(0) == '$')
                    continue;

                /*
                 * Check if connected.
                 */
                if (!((DefaultActual)i.getValue().getTerminal().getTerminalActual()).childrenConnected())
                    return false;
            }

            // A struct with no ordinary members counts as connected.
            return true;
        }
    }

    /**
     * Creates an instance of the <code>Terminal_Struct</code> object
     * within a terminal container.
     *
     * @param _name           Name of terminal being copied.
     * @param _parent         Parent branch containing this terminal.
     * @param initialCapacity Initial capacity of this branch.
     * @param _location       Source location to assign to member.
     * @param _original       Tracks the original indirect object (or null).
     */
    public Terminal_Struct(String _name, Terminal.Branch _parent, Integer initialCapacity, Location _location, Indirect.Branch _original) {
        // The proxy and actual cannot take this object in the super call, so they are linked
        // afterwards. Only the dynamic-context constructor gives the proxy a parent.
        super(_name, _parent, initialCapacity, _location, _original, new ProxyBranch(null), true, new Actual());
        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);
    }

    /**
     * Creates an instance of the <code>Terminal_Struct</code> object
     * in a dynamic context.
     *
     * @param _name           Name of terminal being copied.
     * @param _parent         Parent branch containing this terminal.
     * @param initialCapacity Initial capacity of this branch.
     * @param _location       Source location to assign to member.
     * @param _original       Tracks the original indirect object (or null).
     */
    public Terminal_Struct(String _name, Dynamic.Branch _parent, Integer initialCapacity, Location _location, Indirect.Branch _original) {
        super(_name, _parent, initialCapacity, _location, _original, new ProxyBranch(_parent), true, new Actual());
        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);
    }

    /**
     * Creates an instance of the <code>Terminal_Struct</code> object
     * in a static context.
     *
     * @param _name           Name of terminal being copied.
     * @param _parent         Parent container of this terminal.
     * @param _isAlias        Indicate this terminal is an alias.
     * @param initialCapacity Initial capacity of this branch.
     * @param _location       Source location to assign to member.
     * @param _original       Tracks the original indirect object (or null).
     */
    public Terminal_Struct(String _name, Static.Branch _parent, boolean _isAlias, Integer initialCapacity, Location _location, Indirect.Branch _original) {
        super(_name, _parent, _isAlias, initialCapacity, _location, _original, new ProxyBranch(null), true, new Actual());
        ((ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((DefaultActual)getTerminalActual()).setTerminal(this);
    }

    /**
     * Creates a copy of the <code>Terminal_Struct</code> object.
     *
     * @param _name        Name of member being copied.
     * @param _parent      Parent container of this terminal.
     * @param isOpaque     Dynamic alias is opaque on copy.
     * @param _location    Source location to assign to member.
     * @param byValue      If true, create a copy of any children.
     *                     Otherwise, child references the same underlying object.
     * @param _original    Tracks the original indirect object (or null).
     * @return New instance.
     */
    public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        // The new branch is sized to the current member count, e.g. 3 members gives capacity 3.
        // The duplicate-members setting is carried over before the children are copied.
        Terminal_Struct retVal = new Terminal_Struct(_name, _parent, ((Terminal.Branch)getTerminalNode()).size(), _location, _original);
        retVal.duplicateMembers = duplicateMembers;
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * Creates a copy of the <code>Terminal_Struct</code> object.
     *
     * @param _name        Name of member being copied.
     * @param _parent      Parent container of this terminal.
     * @param isOpaque     Opaque terminal.
     * @param _location    Source location to assign to member.
     * @param _original    Tracks the original indirect object (or null).
     * @param byValue      If true, create a copy of any children.
     *                     Otherwise, copy references any underlying object.
     * @return New instance.
     */
    public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        Terminal_Struct retVal = new Terminal_Struct(_name, _parent, ((Terminal.Branch)getTerminalNode()).size(), _location, _original);
        retVal.duplicateMembers = duplicateMembers;
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * Creates a copy of the <code>Terminal_Struct</code> object.
     *
     * @param _name        Name of member being copied.
     * @param _parent      Parent container of this terminal.
     * @param _isAlias     Indicate this terminal is an alias.
     * @param isOpaque     Opaque terminal.
     * @param _location    Source location to assign to member.
     * @param byValue      If true, create a copy of any children.
     *                     Otherwise, copy references any underlying object.
     * @param _original    Tracks the original indirect object (or null).
     * @return New Instance.
     */
    public Terminal copy(String _name, Static.Branch _parent, boolean _isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        Terminal_Struct retVal = new Terminal_Struct(_name, _parent, _isAlias, ((Terminal.Branch)getTerminalNode()).size(), _location, _original);
        retVal.duplicateMembers = duplicateMembers;
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * Checks if this terminal type matches the passed expression.
     *
     * @param _dynamic Object to compare with this terminal.
     * @return true, if objects have the same type. False otherwise.
     */
    public boolean typeMatch(Dynamic _dynamic) {

        /*
         * Expressions must be structures.
         */
        if (!(_dynamic instanceof Terminal_Struct)) {
             /*
             * Handle special case of indirects: let the
             * indirect do the comparison against this structure.
             */
            if (_dynamic instanceof Message_Indirect || _dynamic instanceof Terminal_Indirect)
                return _dynamic.typeMatch(this);
            else
                return false;
        }

        /*
         * Structures must have the same parameter names.
         */
        Boolean named = namedMatch(_dynamic);
        // A non-null result from namedMatch decides the match outright; null means the members are
        // compared by position.
        if (named != null) return named;

        /*
         * Structure types compare child by child.
         */
        Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> i
                = new Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>>(
                new UnifyFilter<String, Terminal.Node>((Terminal.Branch)getTerminalNode()),
                new UnifyFilter<String, Terminal.Node>((Terminal.Branch)((Terminal)_dynamic).getTerminalNode()));
        // The filtered members of both structs are walked in step. A null side means one struct
        // ran out first, e.g. {x, y} against {x} fails on the second pair.
        while (i.hasNext()) {
            Pair<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> pair = i.next();
            if (pair.a == null || pair.b == null)
                return false;
            else if (!pair.a.getKey().equals(pair.b.getKey()))
                return false;
            else if (!pair.a.getValue().getTerminal().typeMatch(pair.b.getValue().getTerminal()))
                return false;
        }

        return true;
    }

    /**
     * Unify this <code>Terminal_Struct</code> with an expression.
     * @param _dynamic      Expression to be unified with this <code>Terminal_Struct</code>.
     * @param resolveTable  Results table/pipeline used to track unification errors and other messages.
     * @return              True if unified. Null if it could not
     *                      be determined (not enough information). False, if the unification failed.
     */
    public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {

    /*
     * Expressions must be structures.
     */
        if (!(_dynamic instanceof Terminal_Struct)) {
             /*
             * Handle special case of indirects: let the
             * indirect do the unification against this structure.
             */
            if (_dynamic instanceof Message_Indirect || _dynamic instanceof Terminal_Indirect)
                return _dynamic.unify(this, resolveTable);
            else
                return false;
        }

        /*
         * Check structures with the same named parameters.
         */
        Boolean named = namedMatch(_dynamic);
        // Only a definite false stops here. A true from namedMatch still goes through
        // field-by-field unification so that each field is unified.
        if (named != null && named.equals(false)) return named;

        /*
         * Structure types compare child by child.
         * The index counts the field position for error reporting.
         */
        int index = 1;
        // index is the 1-based field position used in messages, e.g. a name clash on the third
        // field reports "3".
        Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> i
                = new Pair.Iterator<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>>(
                new UnifyFilter<String, Terminal.Node>((Terminal.Branch)getTerminalNode()),
                new UnifyFilter<String, Terminal.Node>((Terminal.Branch)((Terminal)_dynamic).getTerminalNode()));
        while (i.hasNext()) {
            Pair<Map.Entry<String, Terminal.Node>, Map.Entry<String, Terminal.Node>> pair = i.next();
            // The other struct has a field this one lacks. The message names that field and lists
            // the other location first.
            if (pair.a == null) {
                resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("IncompatibleTerminalFieldExist"),
                        pair.b.getKey(), _dynamic.getDynamicNode().getLocation(), getDynamicNode().getLocation()));
                return false;
            } else if (pair.b == null) {
                // This struct has the extra field, so the locations are given in the opposite
                // order.
                resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("IncompatibleTerminalFieldExist"),
                        pair.a.getKey(), getDynamicNode().getLocation(), _dynamic.getDynamicNode().getLocation()));
                return false;
            }
            if (!pair.a.getKey().equals(pair.b.getKey())) {
                resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("IncompatibleTerminalFieldNum"),
                        Integer.toString(index), getDynamicNode().getLocation(), pair.a.getKey(),
                        _dynamic.getDynamicNode().getLocation(), pair.b.getKey()));
                return false;
            }
            Boolean fieldUnified = pair.a.getValue().getTerminal().unify(pair.b.getValue().getTerminal(), resolveTable);
            // An undetermined field makes the whole struct undetermined. Nothing is logged, and
            // later fields are not examined.
            if (fieldUnified == null) {
                return null;
            } else if (!fieldUnified) {
                resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("IncompatibleTerminalField"),
                        pair.a.getKey(), getDynamicNode().getLocation(), _dynamic.getDynamicNode().getLocation()));
                return false;
            }
            index++;
        }

        return true;
    }
}
