// Stand-in for the host framework's javax.baja.sys.BComponent.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.baja.log.Log;

/**
 * A component: a complex with actions, dynamic children and a lifecycle. A running component gets
 * changed(property, context) after each change of a property.
 */
public class BComponent extends BComplex {
  static final Log LOG = Log.getLog("sys");

  private volatile boolean running;

  public static Action newAction(int flags, BFacets facets) { return new Action(null, flags, null, facets); }
  public static Action newAction(int flags, BValue defaultArg, BFacets facets) { return new Action(null, flags, defaultArg, facets); }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  /** Adds a dynamic child; a component added to a running parent is started. */
  public Property add(String name, BValue v, int flags) {
    // This stub asks only the child's isParentLegal, while the framework also asks the parent's
    // isChildLegal.
    if (v instanceof BComponent && !((BComponent)v).isParentLegal(this))
      throw new BajaRuntimeException(v.getType() + " is not allowed in " + getType());
    // A null name is kept as null here, while the framework generates a unique name for it.
    Property p = addSlot(name, v, flags);
    if (running && v instanceof BComponent) {
      ((BComponent)v).startTree();
      ((BComponent)v).steadyTree();
    }
    return p;
  }

  public BComponent[] getChildComponents() { return (BComponent[])getChildren(BComponent.class); }

  public boolean isParentLegal(BComponent parent) { return true; }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Calls do<Action>, with the argument and/or the context as its parameters ask. */
  public BValue invoke(Action action, BValue arg, Context cx) {
    Action a = (Action)getSlot(action.name);
    BValue v = arg == null && a.defaultArg != null ? a.defaultArg.newCopy() : arg;
    String mname = "do" + Character.toUpperCase(a.name.charAt(0)) + a.name.substring(1);
    for (Method m : getClass().getMethods()) {
      if (!m.getName().equals(mname) || m.getParameterCount() > 2) continue;
      Class<?>[] pt = m.getParameterTypes();
      Object[] args = new Object[pt.length];
      for (int i = 0; i < pt.length; i++) args[i] = pt[i] == Context.class ? cx : v;
      if ((a.flags & Flags.ASYNC) == 0) return call(m, args);
      Thread t = new Thread(() -> {
        try { call(m, args); } catch (Throwable e) { LOG.error(a.name + " failed: " + getSlotPath(), e); }
      }, getName() + "." + a.name);
      t.setDaemon(true);
      t.start();
      return null;
    }
    throw new BajaRuntimeException("No " + mname + " on " + getType());
  }

  private BValue call(Method m, Object[] args) {
    try {
      Object r = m.invoke(this, args);
      return r instanceof BValue ? (BValue)r : null;
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      if (t instanceof Error) throw (Error)t;
      throw new BajaRuntimeException(t.toString(), t);
    } catch (IllegalAccessException e) {
      throw new BajaRuntimeException(e.toString(), e);
    }
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  public void started() throws Exception {}

  public void atSteadyState() throws Exception {}

  public void stopped() throws Exception {}

  public void changed(Property property, Context context) {}

  void valueChanged(Property p, Object v, Context cx) {
    if (!running) return;
    if (v instanceof BComponent) {
      ((BComponent)v).startTree();
      ((BComponent)v).steadyTree();
    }
    changed(p, cx);
  }

  /** Starts this component, then its children. */
  void startTree() {
    if (running) return;
    running = true;
    try { started(); } catch (Throwable e) { LOG.error("started failed: " + getSlotPath(), e); }
    for (BComponent c : getChildComponents()) c.startTree();
  }

  void steadyTree() {
    try { atSteadyState(); } catch (Throwable e) { LOG.error("atSteadyState failed: " + getSlotPath(), e); }
    for (BComponent c : getChildComponents()) c.steadyTree();
  }

  /** Stops the children, last first, then this component. */
  void stopTree() {
    if (!running) return;
    BComponent[] kids = getChildComponents();
    for (int i = kids.length - 1; i >= 0; i--) kids[i].stopTree();
    try { stopped(); } catch (Throwable e) { LOG.error("stopped failed: " + getSlotPath(), e); }
    running = false;
  }

  /** Every component of the tree below this one, depth first. */
  List<BComponent> descendants(List<BComponent> l) {
    for (BComponent c : getChildComponents()) {
      l.add(c);
      c.descendants(l);
    }
    return l;
  }

  List<BComponent> descendants() { return descendants(new ArrayList<>()); }
}
