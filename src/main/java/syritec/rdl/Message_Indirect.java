/*
 * Defines a message whose real definition is named indirectly by a child parameter called
 * "!target", which holds either a static identifier or a message value. Each constructor builds
 * the message on a ProxyBranch and creates the "!target" child. The copy methods rebuild the same
 * shape under a new parent. resolve is a small state machine kept across calls: it first waits
 * until "!target" can be resolved, then copies the referenced message into this message's place
 * and resolves that copy. typeMatch and unify compare messages by what their "!target" holds.
 */
package syritec.rdl;

import java.util.HashSet;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * getTargetID and getTargetType both read the same "!target" child, so an instance ends up on one
 * of two routes. It resolves through a static identifier when the value has one, or through a
 * message stored as the value's port.
 */
public class Message_Indirect extends AbstractMessage implements Port_Indirect
{
  /**
   * Used when the parent is a plain message branch; no PortActual is attached here, so
   * getPortActual may be null for such messages.
   */
  public Message_Indirect
  (String _name, Message.Branch _parent, boolean _isOpaque, Location _location,
   Indirect.Branch _original, Parameter _target)
  {
    // `this` cannot be passed as a constructor argument to super, so a ProxyBranch with no message
    // is created first and setMessage links it back on the next line.
    super
      (_name, _parent, _isOpaque, 0, _location, _original, 
       new ProxyBranch(null), true);
    ((ProxyBranch) getDynamicNode()).setMessage(this);
    // A given target is copied by value under the fixed name "!target" beneath this message's
    // node, keeping its own opacity, location and indirect branch, so the caller's parameter is
    // not re-parented.
    if (_target != null) {
      _target.copy
        ("!target", (Message.Branch) getMessageNode(), _target.isOpaque(),
         _target.getLocation(), (Indirect.Branch) _target.getIndirectNode(),
         true);
    } else {
      // With no target, an empty "!target" parameter is still created, so getTargetID and
      // getTargetType later find a Parameter_Value rather than null.
      new Parameter_Value
        ("!target", (Message.Branch) getMessageNode(), _location, null, null);
    }
  }

  /**
   * Port parents get a PortActual carrying the covariance and optional flags, and it is linked
   * back to this message the same way as the proxy branch.
   */
  public Message_Indirect
  (String _name, Port.Branch _parent, boolean _isOpaque, Location _location,
   Indirect.Branch _original, boolean _isCovariant, boolean _isOptional,
   Parameter _target)
  {
    super
      (_name, _parent, _isOpaque, 0, _location, _original,
       new ProxyBranch(null), new PortActual(_isCovariant, _isOptional), true);
    ((ProxyBranch) getDynamicNode()).setMessage(this);
    ((PortActual) getPortActual()).setMessage(this);
    if (_target != null) {
      _target.copy
        ("!target", (Message.Branch) getMessageNode(), _target.isOpaque(),
         _target.getLocation(), (Indirect.Branch) _target.getIndirectNode(),
         true);
    } else {
      new Parameter_Value
        ("!target", (Message.Branch) getMessageNode(), _location, null, null);
    }
  }

  public Message_Indirect
  (String _name, Dynamic.Branch _parent, boolean _isOpaque, Location _location,
   Indirect.Branch _original, boolean _isCovariant, boolean _isOptional,
   Parameter _target)
  {
    // Unlike the other constructors, the dynamic parent is handed to the ProxyBranch instead of
    // null.
    super
      (_name, _parent, _isOpaque, 0, _location, _original,
       new ProxyBranch(_parent), new PortActual(_isCovariant, _isOptional),
       true);
    ((ProxyBranch) getDynamicNode()).setMessage(this);
    ((PortActual) getPortActual()).setMessage(this);
    if (_target != null) {
      _target.copy
        ("!target", (Message.Branch) getMessageNode(), _target.isOpaque(),
         _target.getLocation(), (Indirect.Branch) _target.getIndirectNode(),
         true);
    } else {
      new Parameter_Value
        ("!target", (Message.Branch) getMessageNode(), _location, null, null);
    }
  }

  /**
   * Static parents also take an alias flag, which is later passed on through isAlias() when the
   * resolved target is copied into a static slot.
   */
  public Message_Indirect
  (String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque,
   Location _location, Indirect.Branch _original, Parameter _target)
  {
    super
      (_name, _parent, _isAlias, _isOpaque, 0, _location, _original,
       new ProxyBranch(null), true);
    ((ProxyBranch) getDynamicNode()).setMessage(this);
    if (_target != null) {
      _target.copy
        ("!target", (Message.Branch) getMessageNode(), _target.isOpaque(),
         _target.getLocation(), (Indirect.Branch) _target.getIndirectNode(),
         true);
    } else {
      new Parameter_Value
        ("!target", (Message.Branch) getMessageNode(), _location, null, null);
    }
  }

  public Message copy
  (String _name, Message.Branch _parent, boolean _isOpaque, Location _location,
   Indirect.Branch _original, boolean byValue)
  {
    // The copy is built with a null target, which gives it an empty "!target"; childCopy then
    // copies the children, and byValue controls how.
    Message retVal = new Message_Indirect
      (_name, _parent, _isOpaque, _location, _original, null);
    childCopy(retVal, byValue);
    return retVal;
  }

  public Message copy
  (String _name, Port.Branch _parent, boolean _isOpaque, Location _location,
   Indirect.Branch _original, boolean byValue)
  {
    // When this message has no PortActual, the copy defaults to covariant true and optional false.
    Message retVal = new Message_Indirect
      (_name, _parent, _isOpaque, _location, _original,
       getPortActual() == null ? true : getPortActual().isCovariant(),
       getPortActual() == null ? false : getPortActual().isOptional(), null);
    childCopy(retVal, byValue);
    return retVal;
  }

  public Message copy
  (String _name, Dynamic.Branch _parent, boolean _isOpaque, Location _location,
   Indirect.Branch _original, boolean byValue)
  {
    Message retVal = new Message_Indirect
      (_name, _parent, _isOpaque, _location, _original,
       getPortActual() == null ? true : getPortActual().isCovariant(),
       getPortActual() == null ? false : getPortActual().isOptional(), null);
    childCopy(retVal, byValue);
    return retVal;
  }

  public Message copy
  (String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque,
   Location _location, Indirect.Branch _original, boolean byValue)
  {
    Message retVal = new Message_Indirect
      (_name, _parent, _isAlias, _isOpaque, _location, _original, null);
    childCopy(retVal, byValue);
    return retVal;
  }

  // Indirect
  // CONSIDER: For the outputs, should it resolveComplete if the target is
  // a port that is not a message, or at another time?
  @Override public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general)
  {
    // A false result from child resolution does not stop the rest; the state machine still runs
    // and the method reports failure at the end.
    boolean retVal = true;
    if (callback) {
    } else if (!super.resolveChildren(resolveTable, markSet, general)) {
      retVal = false;
    }
    // Builds the path "!target" relative to this message's dynamic node, so the resolve table can
    // test and schedule that child.
    DynamicIdentifier targetID = new DynamicIdentifier(getDynamicNode(), 0, null);
    targetID.add("!target");
    // state persists between calls: Constructed moves to Scheduled or Done, Scheduled moves to
    // Done once the target resolves, and Done stays Done, so every later call repeats the Done
    // block.
    switch (state) {
      case Constructed: {
        targetID.rootBase();
        // If the table cannot see the target at the Complete stage and is not a map, the message
        // is only marked parameterized and true is returned, leaving state Constructed for a later
        // call.
        if (resolveTable.test(targetID, ResolveTable.Stage.Complete) != null || resolveTable.isMap()) {
          // A null result from schedule means resolution must wait; the call then returns with
          // state Scheduled and relies on a later callback to continue.
          if (resolveTable.schedule(targetID, this, markSet, ResolveTable.Stage.Complete, general, true) == null) {
            state = State.Scheduled;
            break;
          }
          state = State.Done;
        } else {
          setParameterized();
          return true;
        }
        break;
      }
      case Scheduled: {
        // The target node is looked up again on each call; state advances only once the node
        // exists and its dynamic reports resolved.
        Dynamic.Node target = targetID.get();
        if (target != null && target.getDynamic().isResolved()) {
          state = State.Done;
        }
        break;
      }
    }
    if (state.equals(State.Done)) {
      // Example: if "!target" holds identifier X, targetPair is (param, X) and typePair is (param,
      // null), so the identifier route is taken and realtarget is looked up from X below.
      Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
      Pair<Parameter_Value, Message> typePair = getTargetType();
      Message realtarget = null;
      if (targetPair.a == null) {
        resolveTable.log
          (new DefaultMessage
           (getLocation(), new UnresolvedMessageClass("PluginInconsistentParameter"), "!target"));
        retVal = false;
      }
      if (retVal) {
        // Neither an identifier nor a message value means there is nothing to follow; the log
        // entry is written only for a general resolve, but failure is returned either way.
        if (targetPair.b == null && typePair.b == null) {
          if (general) {
            resolveTable.log
              (new DefaultMessage
               (getLocation(), new UnresolvedMessageClass("UnresolvedIndirect"), targetPair.a));
          }
          retVal = false;
        }
      }
      if (retVal) {
        if (typePair.b == null) {
          // markSet holds string forms of the targets already being expanded along this path, so
          // meeting X again means X indirectly refers to itself.
          if (markSet.contains(targetPair.b.toString())) {
            resolveTable.log
              (new DefaultMessage
               (getLocation(), new UnresolvedMessageClass("CircularIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
            retVal = false;
          }
        } else {
          realtarget = typePair.b;
        }
        // The proxy step runs even after a circularity failure. If it moves the dynamic node under
        // a new parent, the method returns at once without copying or calling resolveComplete.
        Dynamic.Branch oldParent = getDynamicNode().getParent();
        resolveTable.proxy(this);
        if (getDynamicNode().getParent() != oldParent) {
          return retVal;
        }
      }
      if (retVal) {
        if (realtarget == null) {
          // For the identifier route, the identifier must name a static node whose static is a
          // Message; a missing node and a non-message node are reported under separate message
          // classes.
          Static.Node staticNode = targetPair.b.get();
          if (staticNode == null) {
            if (general) {
              resolveTable.log
                (new DefaultMessage
                 (getLocation(), new UnresolvedMessageClass("UnresolvedIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
            }
            retVal = false;
          } else if (staticNode.getStatic() instanceof Message) {
            realtarget = (Message) staticNode.getStatic();
          } else {
            if (general) {
              resolveTable.log
                (new DefaultMessage
                 (getLocation(), new UnresolvedMessageClass("BadMessageIdentifier"), targetPair.b, targetPair.b.getBase().getLocation()));
            }
            retVal = false;
          }
        }
      }
      if (retVal) {
        Message copy;
        // The copy goes where this message sits, chosen in order of precedence: static slot (with
        // alias flag), port parent, message parent, and otherwise the dynamic parent. byValue is
        // true only on the identifier route.
        if (getStaticNode() != null) {
          copy = (Message) realtarget.copy
            (getStaticNode().getName(), getStaticNode().getParent(),
             isAlias(), realtarget.isOpaque(), getLocation(),
             (Indirect.Branch) realtarget.getIndirectNode(), targetPair.b != null);
        } else {
          if (getPortNode() != null && getPortNode().getParent() != null) {
            copy = (Message) realtarget.copy
              (getMessageNode().getName(), getPortNode().getParent(),
               realtarget.isOpaque(), getLocation(),
               (Indirect.Branch) realtarget.getIndirectNode(), targetPair.b != null);
          } else {
            if (getMessageNode().getParent() != null) {
              copy = realtarget.copy
                (getMessageNode().getName(), getMessageNode().getParent(),
                 realtarget.isOpaque(), getLocation(),
                 (Indirect.Branch) realtarget.getIndirectNode(), targetPair.b != null);
            } else {
              copy = (Message) realtarget.copy
                (getMessageNode().getName(), getDynamicNode().getParent(),
                 realtarget.isOpaque(), getLocation(),
                 (Indirect.Branch) realtarget.getIndirectNode(), targetPair.b != null);
            }
          }
        }
        // An opaque indirect message makes its copy parameterized, even when the target itself is
        // not.
        if (super.isOpaque()) {
          ((AbstractMessage) copy).setParameterized();
        }
        // A new set is used so the caller's markSet is unchanged. It gains the identifier, or else
        // the type's dynamic node string, so resolving the copy detects a cycle back to this
        // target.
        Set<String> newMarkSet = new HashSet<String>(markSet);
        if (targetPair.b != null) {
          newMarkSet.add(targetPair.b.toString());
        } else if (typePair.b != null) {
          newMarkSet.add(typePair.b.getDynamicNode().toString());
        }
        // Dynamic copies resolve through the same overload with callback false. Other copies use
        // the table's config and map flag.
        if (copy instanceof AbstractDynamic) {
          if (!((AbstractDynamic) copy).resolve(resolveTable, newMarkSet, false, general)) {
            retVal = false;
          }
        } else if (!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap())) {
          retVal = false;
        }
      }
      resolveComplete(resolveTable, markSet, general);
    }
    return retVal;
  }

  /**
   * Non-messages never match. Two indirect messages match on equal "!target" values, and a
   * concrete message is matched against this target's identifier or message value.
   */
  public boolean typeMatch(Dynamic _dynamic)
  {
    if (!(_dynamic instanceof Message)) {
      return false;
    }
    // One side naming its target by identifier and the other by message value is treated as a
    // mismatch before any values are compared.
    if (_dynamic instanceof Message_Indirect) {
      if (getTargetID().b != null && ((Message_Indirect) _dynamic).getTargetType().b != null) {
        return false;
      }
      if (getTargetType().b != null && ((Message_Indirect) _dynamic).getTargetID().b != null) {
        return false;
      }
      Dynamic.Node dynParamNode = ((Dynamic.Branch) _dynamic.getDynamicNode()).get("!target");
      Parameter_Value param;
      // A missing "!target" on either side is created empty, so the comparison runs on values;
      // this adds the child to that message's tree as a side effect.
      if (dynParamNode == null) {
        param = new Parameter_Value
          ("!target", (Dynamic.Branch) _dynamic.getDynamicNode(),
           null, null, null);
      } else {
        param = (Parameter_Value) dynParamNode.getDynamic();
      }
      Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
      if (targetPair.a == null) {
        targetPair.a = new Parameter_Value
          ("!target", (Message.Branch) getMessageNode(), null, null, null);
      }
      return targetPair.a.getValue().equals(param.getValue());
    }
    // On the identifier route, the other message matches when the static node at the root of its
    // indirect chain either has a location equal to the identifier or is the node the identifier
    // resolves to.
    if (getTargetID().b != null) {
      Indirect.Node indirectRoot = _dynamic.getIndirectNode();
      if (indirectRoot != null) {
        indirectRoot = indirectRoot.getRoot();
        if (indirectRoot.getIndirect().getStaticNode() != null) {
          Static.Node node = indirectRoot.getIndirect().getStaticNode();
          if (getTargetID().b.equals(node.getLocation())) {
            return true;
          } else if (getTargetID().b.get() == node) {
            return true;
          }
        }
      }
      return false;
    } else {
      Message message = (Message) _dynamic;
      Pair<Parameter_Value, Message> targetType = getTargetType();
      // With no parameter, an empty one is made and its value is compared; with a message value
      // present, the check is delegated to that message's typeMatch.
      if (targetType.a == null) {
        targetType.a = new Parameter_Value
          ("!target", (Message.Branch) getMessageNode(), null, null, null);
      } else if (targetType.b != null) {
        return targetType.b.typeMatch(_dynamic);
      }
      return targetType.a.getValue().equals
        (new Value(message, null));
    }
  }

  /**
   * Mirrors typeMatch but returns a Boolean: false only for non-messages, null where typeMatch
   * would reject an identifier/value pairing or an identifier route against a concrete message,
   * and otherwise whatever the delegated unify returns.
   */
  public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable)
  {
    if (!(_dynamic instanceof Message)) {
      return false;
    }
    if (_dynamic instanceof Message_Indirect) {
      if (getTargetID().b != null && ((Message_Indirect) _dynamic).getTargetType().b != null) {
        return null;
      }
      if (getTargetType().b != null && ((Message_Indirect) _dynamic).getTargetID().b != null) {
        return null;
      }
      Dynamic.Node dynParamNode = ((Dynamic.Branch) _dynamic.getDynamicNode()).get("!target");
      Parameter_Value param;
      if (dynParamNode == null) {
        param = new Parameter_Value
          ("!target", (Dynamic.Branch) _dynamic.getDynamicNode(),
           null, null, null);
      } else {
        param = (Parameter_Value) dynParamNode.getDynamic();
      }
      Pair<Parameter_Value, StaticIdentifier> targetPair = getTargetID();
      if (targetPair.a == null) {
        targetPair.a = new Parameter_Value
          ("!target", (Message.Branch) getMessageNode(), null, null, null);
      }
      return targetPair.a.unify(param, resolveTable);
    }
    if (getTargetID().b != null) {
      return null;
    } else {
      Message message = (Message) _dynamic;
      Pair<Parameter_Value, Message> targetType = getTargetType();
      if (targetType.a == null) {
        targetType.a = new Parameter_Value
          ("!target", (Message.Branch) getMessageNode(), null, null, null);
      } else if (targetType.b != null) {
        return targetType.b.unify(_dynamic, resolveTable);
      }
      return targetType.a.getValue().unify(new Value(message, null), resolveTable);
    }
  }

  // AbstractMessage
  public Pair<Parameter_Value, StaticIdentifier> getTargetID()
  {
    // Besides reading the value, this marks the message parameterized whenever the "!target"
    // parameter has a def param, so even a lookup can change state.
    Message.Node node = ((Message.Branch) getMessageNode()).get("!target");
    if (node != null && node.getMessage() instanceof Parameter_Value) {
      Parameter_Value param =  (Parameter_Value) node.getMessage();
      if (param.getDefParam() != null) {
        setParameterized();
      }
      Value value = param.getValue();
      if (value.getStaticIdentifier() != null) {
        return new Pair<Parameter_Value, StaticIdentifier>
          (param, param.getValue().getStaticIdentifier());
      }
      return new Pair<Parameter_Value, StaticIdentifier>(param, null);
    } else {
      return new Pair<Parameter_Value, StaticIdentifier>(null, null);
    }
  }

  // AbstractMessage
  Pair<Parameter_Value, Message> getTargetType()
  {
    // Same lookup as getTargetID, but yields the value's port when it is a Message. The pair is
    // (null, null) only when "!target" is missing or is not a Parameter_Value.
    Message.Node node = ((Message.Branch) getMessageNode()).get("!target");
    if (node != null && node.getMessage() instanceof Parameter_Value) {
      Parameter_Value param =  (Parameter_Value) node.getMessage();
      if (param.getDefParam() != null) {
        setParameterized();
      }
      if (param.getValue().getPort() instanceof Message) {
        return new Pair<Parameter_Value, Message>
          (param, (Message) param.getValue().getPort());
      }
      return new Pair<Parameter_Value, Message>(param, null);
    } else {
      return new Pair<Parameter_Value, Message>(null, null);
    }
  }

  // AbstractMessage
  @Override public boolean isProxyResolved()
  {
    // Counts as resolved when a message value is present, or when the identifier exists and has a
    // base; an identifier without a base counts as unresolved.
    StaticIdentifier staticID = getTargetID().b;
    if (getTargetType().b == null && (staticID == null || staticID.getBase() == null)) {
      return false;
    }
    return true;
  }

  /**
   * Adds nothing beyond DefaultActual's constructor; the port and dynamic constructors create it
   * and link it to the message through setMessage.
   */
  static protected class PortActual extends DefaultActual
  {
    public PortActual(boolean _isCovariant, boolean _isOptional)
    {
      super(_isCovariant, _isOptional);
    }
  }

  private enum State {Constructed, Scheduled, Done};
  /**
   * Starts at Constructed for each instance; copies are new instances, so each copy starts its
   * resolution from the beginning.
   */
  private State state = State.Constructed;
}
