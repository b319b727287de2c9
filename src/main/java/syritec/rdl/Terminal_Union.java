/*
 * Models a union-shaped data terminal and the checks and comparisons that apply to it. Its nested
 * Actual puts off validation until the resolve table's late-finish pass, then checks the parent
 * kind, that the upper and lower links share this node's root, and that no leaf platform has a
 * lower link. It also checks that there are no explicit connections and that at most one member is
 * connected. The constructors tie the proxy node and the Actual back to the union, and each copy
 * variant rebuilds a union of the same size. typeMatch and unify need the same member names on
 * both sides, then compare member by member.
 */
package syritec.rdl;

import java.util.Iterator;
import java.util.Map;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * Data terminal for a union.
 */
public class Terminal_Union extends AbstractTerminal {

    /**
     * Actual data structure for Terminal_Union.
     */
    protected static class Actual extends AbstractTerminal.DefaultActual implements ResolveTable.LateFinish {

        /**
         * Does no checking here: it hands itself to the resolve table for the late-finish pass and
         * reports success straight away.
         */
        @Override
        boolean finish(ResolveTable resolveTable) {
            resolveTable.addLateFinish(this);
            return true;
        }

        /**
         * Collects every applicable error into retVal rather than stopping at the first, so one
         * pass can log several messages.
         */
        public boolean lateFinish(ResolveTable resolveTable) {
            Dynamic.Node root = terminal.getDynamicNode().getRoot();
            // A platform is looked up only for leaf terminals; otherwise it stays null, and the
            // leaf-platform and lower-parent checks below are skipped.
            Dynamic_Platform platform = (isLeafTerminal() ? getPlatform() : null);
            boolean retVal = true;
            boolean reportConnections = false;
            boolean isLeafPlatform = false;

            // sanity checks...
            if (platform != null)
                isLeafPlatform = platform.isLeafPlatform();

            // A parent is allowed only if it is absent, a platform or another terminal; anything
            // else is logged with the parent's class.
            if (terminal.getDynamicNode().getParent() != null &&
                !(terminal.getDynamicNode().getParent().getDynamic() instanceof Dynamic_Platform) &&
                !(terminal.getDynamicNode().getParent().getDynamic() instanceof Terminal)) {
                resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                    new UnresolvedMessageClass("PluginInconsistentParentClass"),
                    terminal.getDynamicNode().getParent().getDynamic().getClass()));
                retVal = false;
            }

            // find links and other stragglers.
            if (lowerLink != null) {
                // Both links are compared by identity of their dynamic root, so a link that
                // resolves into another tree fails even if it looks alike.
                if (lowerLink.getDynamicNode().getRoot() != root) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("PluginInconsistentTerminal"),
                        lowerLink.getLocation(), root.getLocation()));
                    retVal = false;
                } else if (isLeafPlatform) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("TerminalLeafLower"),
                        lowerLink.getDynamicNode().getLocation()));
                    retVal = false;
                }
            } else if (platform != null) {
                // With no direct lower link, a lower parent found through getParent(true) still
                // counts as a lower connection, which a leaf platform may not have.
                Pair<DynamicIdentifier, Dynamic_Link> lowerParentPair = getParent(true);
                if (lowerParentPair != null && isLeafPlatform) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("TerminalLeafLower"),
                        lowerParentPair.b.getDynamicNode().getLocation()));
                    retVal = false;
                }
            }

            if (upperLink != null) {
                if (upperLink.getDynamicNode().getRoot() != root) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("PluginInconsistentTerminal"),
                        upperLink.getLocation(), root.getLocation()));
                    retVal = false;
                }
            }

            // Any explicit connection on a union is an error; the flag defers the detailed
            // per-link report to the block further down.
            if (connectionList != null && connectionList.size() > 0) {
                resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                    new UnresolvedMessageClass("TerminalTooManyConn"), connectionList.size()));
                reportConnections = true;
            }

            // The multi-member check runs only when nothing has failed yet and no explicit
            // connections exist, which keeps a broken union from piling up messages.
            if (retVal && !reportConnections) {
                // need to check connections for Unions.
                int count = childrenConnectedCount();
                // For example, members a, b and $x where a and b are connected give a count of 2,
                // and the check fails; $x is never counted.
                if (count > 1) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("TerminalUnionMultiConn"), count));
                    retVal = false;
                }
            }

            // Reports each place the union is attached (lower link, upper link and every extra
            // connection) so all of them can be found from the one error.
            if (reportConnections) {
                retVal = false;
                if (lowerLink != null) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("TerminalReportLower"),
                        lowerLink.getDynamicNode().getLocation()));
                }
                if (upperLink != null) {
                    resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                        new UnresolvedMessageClass("TerminalReportUpper"),
                        upperLink.getDynamicNode().getLocation()));
                }
                if (connectionList != null) {
                    for (DynamicIdentifier connection : connectionList) {
                        resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),
                            new UnresolvedMessageClass("TerminalReportExtra"),
                            connection.get().getLocation()));
                    }
                }
            }

            // The connection list is dropped once it has been checked and reported, so later reads
            // see null whatever the result.
            connectionList = null;
            return retVal;
        }

        /**
         * True as soon as at least one counted member reports itself connected.
         */
        @Override
        boolean childrenConnected() {
            if (childrenConnectedCount() > 0)
                return true;
            else
                return false;
        }

        int childrenConnectedCount() {
            int count = 0;
            // keys starting with '!' or '$' are skipped
            for (Map.Entry<String, Terminal.Node> entry : (Terminal.Branch)terminal.getTerminalNode()) {
                // A member counts only when its own Actual says its children are connected, so
                // nested terminals are checked through their own rules.
                if (entry.getKey().charAt(0) != '!' &&
                    entry.getKey().charAt(0) != '$' &&
                    ((AbstractTerminal.DefaultActual)entry.getValue().getTerminal().getTerminalActual()).childrenConnected())
                    count += 1;
            }
            return count;
        }

    }

    /**
     * Variant for a terminal parent: the proxy branch gets no parent. The two setTerminal calls
     * give the proxy node and the Actual their back reference, which lateFinish reads as terminal.
     */
    public Terminal_Union(String _name, Terminal.Branch _parent, Integer initialCapacity,
                          Location _location, Indirect.Branch _original) {
        super(_name, _parent, initialCapacity, _location, _original, new ProxyBranch(null), true, new Actual());
        ((AbstractTerminal.ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((AbstractTerminal.DefaultActual)getTerminalActual()).setTerminal(this);
    }

    /**
     * Variant for a dynamic parent, which is also handed to the proxy branch.
     */
    public Terminal_Union(String _name, Dynamic.Branch _parent, Integer initialCapacity,
                          Location _location, Indirect.Branch _original) {
        super(_name, _parent, initialCapacity, _location, _original, new ProxyBranch(_parent), true, new Actual());
        ((AbstractTerminal.ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((AbstractTerminal.DefaultActual)getTerminalActual()).setTerminal(this);
    }

    /**
     * Variant for a static parent, carrying the alias flag through; the proxy has no parent.
     */
    public Terminal_Union(String _name, Static.Branch _parent, boolean _isAlias, Integer initialCapacity,
                          Location _location, Indirect.Branch _original) {
        super(_name, _parent, _isAlias, initialCapacity, _location, _original, new ProxyBranch(null),
            true, new Actual());
        ((AbstractTerminal.ProxyLeaf)getDynamicNode()).setTerminal(this);
        ((AbstractTerminal.DefaultActual)getTerminalActual()).setTerminal(this);
    }

    /**
     * Each copy variant sizes the new union to the current member count, shares duplicateMembers,
     * then lets childCopy fill in the members using the byValue flag.
     */
    public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque,
                         Location _location, Indirect.Branch _original, boolean byValue) {
        Terminal_Union retVal = new Terminal_Union(_name, _parent,
            ((Terminal.Branch)getTerminalNode()).size(), _location, _original);
        retVal.duplicateMembers = this.duplicateMembers;
        childCopy(retVal, byValue);
        return retVal;
    }

    public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque,
                         Location _location, Indirect.Branch _original, boolean byValue) {
        Terminal_Union retVal = new Terminal_Union(_name, _parent,
            ((Terminal.Branch)getTerminalNode()).size(), _location, _original);
        retVal.duplicateMembers = this.duplicateMembers;
        childCopy(retVal, byValue);
        return retVal;
    }

    public Terminal copy(String _name, Static.Branch _parent, boolean _isAlias, boolean isOpaque,
                         Location _location, Indirect.Branch _original, boolean byValue) {
        Terminal_Union retVal = new Terminal_Union(_name, _parent, _isAlias,
            ((Terminal.Branch)getTerminalNode()).size(), _location, _original);
        retVal.duplicateMembers = this.duplicateMembers;
        childCopy(retVal, byValue);
        return retVal;
    }

    /**
     * A non-union matches only an indirect message or terminal, and then that side decides the
     * match.
     */
    public boolean typeMatch(Dynamic _dynamic) {
        if (!(_dynamic instanceof Terminal_Union)) {
            if ((_dynamic instanceof Message_Indirect) || (_dynamic instanceof Terminal_Indirect))
                return _dynamic.typeMatch(this);
            return false;
        }
        // A non-null named result settles the match without looking at the members.
        Boolean named = namedMatch(_dynamic);
        if (named != null)
            return named;
        Terminal.Branch branch = (Terminal.Branch)getTerminalNode();
        Terminal.Branch otherBranch = (Terminal.Branch)((Terminal)_dynamic).getTerminalNode();
        // Equal sizes plus every own key being found in the other branch means both unions have
        // the same member names; {a,b} against {a,c} fails when b is looked up.
        if (branch.size() != otherBranch.size())
            return false;
        for (Map.Entry<String, Terminal.Node> entry : branch) {
            if (otherBranch.get(entry.getKey()) == null)
                return false;
        }
        for (Map.Entry<String, Terminal.Node> entry : ((Terminal.Branch)getTerminalNode())) {
            if (branch.get(entry.getKey()) == null)
                return false;
            // Members are compared pairwise by name, and the first mismatch ends the match.
            if (!entry.getValue().getTerminal().typeMatch(otherBranch.get(entry.getKey()).getTerminal()))
                return false;
        }
        return true;
    }

    /**
     * Follows the same steps as typeMatch, but unifies members instead of only comparing them,
     * logging through the resolve table.
     */
    public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
        if (!(_dynamic instanceof Terminal_Union)) {
            if ((_dynamic instanceof Message_Indirect) || (_dynamic instanceof Terminal_Indirect))
                return _dynamic.unify(this, resolveTable);
            return false;
        }
        Boolean named = namedMatch(_dynamic);
        if (named != null)
            return named;
        Terminal.Branch branch = (Terminal.Branch)getTerminalNode();
        Terminal.Branch otherBranch = (Terminal.Branch)((Terminal)_dynamic).getTerminalNode();
        if (branch.size() != otherBranch.size())
            return false;
        for (Map.Entry<String, Terminal.Node> entry : branch) {
            if (otherBranch.get(entry.getKey()) == null)
                return false;
        }
        for (Map.Entry<String, Terminal.Node> entry : ((Terminal.Branch)getTerminalNode())) {
            if (branch.get(entry.getKey()) == null)
                return false;
            Boolean fieldUnified = entry.getValue().getTerminal().unify(otherBranch.get(entry.getKey()).getTerminal(), resolveTable);
            // A null or false result from a member is returned unchanged, and the members after it
            // are not unified.
            if (fieldUnified == null || !fieldUnified)
                return fieldUnified;
        }
        return true;
    }
}
