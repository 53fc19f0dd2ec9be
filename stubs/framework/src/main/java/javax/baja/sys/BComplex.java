// Stand-in for the host framework's javax.baja.sys.BComplex.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.SlotPath;

/**
 * A value made of slots. The static Property and Action fields of a class and its superclasses are
 * its frozen slots; a field redeclared under the same name overrides the inherited slot in place.
 * Each instance gets its own copy of the complex defaults.
 */
public abstract class BComplex extends BValue {
  private static final Map<Class<?>, List<Slot>> SLOTS = new ConcurrentHashMap<>();
  private static final Object NULL = new Object();

  final List<Slot> slots = new CopyOnWriteArrayList<>();
  private final Map<String, Object> values = new ConcurrentHashMap<>();
  BComplex parent;
  String name;

  protected BComplex() {
    for (Slot s : slotsOf(getClass())) {
      slots.add(s);
      if (s instanceof Property) {
        Object v = ((Property)s).defaultValue;
        store(s, v instanceof BComplex ? ((BComplex)v).newCopy() : v);
      }
    }
  }

  /** The frozen slots of a class, named after their static fields. */
  static List<Slot> slotsOf(Class<?> c) {
    List<Slot> l = SLOTS.get(c);
    if (l != null) return l;
    l = new ArrayList<>();
    if (BComplex.class.isAssignableFrom(c.getSuperclass())) l.addAll(slotsOf(c.getSuperclass()));
    boolean complete = true;
    for (Field f : c.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
      Slot s;
      try {
        f.setAccessible(true);
        s = (Slot)f.get(null);
      } catch (IllegalAccessException e) {
        throw new BajaRuntimeException("Cannot read slot " + f, e);
      }
      if (s == null) { complete = false; continue; }
      s.name = f.getName();
      int i = 0;
      while (i < l.size() && !l.get(i).name.equals(s.name)) i++;
      if (i < l.size()) l.set(i, s); else l.add(s);
    }
    if (complete) SLOTS.put(c, l);
    return l;
  }

////////////////////////////////////////////////////////////////
// Slot declarations
////////////////////////////////////////////////////////////////

  public static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(null, flags, def, facets); }
  public static Property newProperty(int flags, boolean def, BFacets facets) { return new Property(null, flags, def, facets); }
  public static Property newProperty(int flags, int def, BFacets facets) { return new Property(null, flags, def, facets); }
  public static Property newProperty(int flags, double def, BFacets facets) { return new Property(null, flags, def, facets); }
  public static Property newProperty(int flags, String def, BFacets facets) { return new Property(null, flags, def, facets); }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Slot getSlot(String name) {
    for (Slot s : slots) if (s.name.equals(name)) return s;
    return null;
  }

  public Property getProperty(String name) {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }

  /** Slots are loaded on construction. */
  public void loadSlots() {}

  /** The value of a property as stored: a BValue, or a boxed primitive or String. */
  public Object getValue(Property p) {
    Object v = values.get(p.name);
    return v == NULL ? null : v;
  }

  public BValue get(Property p) { return (BValue)getValue(p); }
  public BValue get(String name) { return (BValue)getValue(getProperty(name)); }
  public boolean getBoolean(Property p) { return (Boolean)getValue(p); }
  public int getInt(Property p) { return ((Number)getValue(p)).intValue(); }
  public double getDouble(Property p) { return ((Number)getValue(p)).doubleValue(); }
  public String getString(Property p) { return (String)getValue(p); }

  public void set(Property p, BValue v, Context cx) { setValue(p, v, cx); }
  public void setBoolean(Property p, boolean v, Context cx) { setValue(p, v, cx); }
  public void setInt(Property p, int v, Context cx) { setValue(p, v, cx); }
  public void setDouble(Property p, double v, Context cx) { setValue(p, v, cx); }
  public void setString(Property p, String v, Context cx) { setValue(p, v, cx); }

  /** Stores a value; an equal simple (or the same complex) changes nothing and fires nothing. */
  void setValue(Property p, Object v, Context cx) {
    Property slot = getProperty(p.name);
    if (slot == null) throw new BajaRuntimeException("No property " + p.name + " on " + getType());
    Object old = getValue(slot);
    if (v instanceof BComplex ? v == old : Objects.equals(v, old)) return;
    store(slot, v);
    if (old instanceof BComplex && ((BComplex)old).parent == this) {
      if (old instanceof BComponent) ((BComponent)old).stopTree();
      ((BComplex)old).parent = null;
    }
    valueChanged(slot, v, cx);
  }

  void valueChanged(Property p, Object v, Context cx) {}

  void store(Slot p, Object v) {
    // This stub re-parents a complex that already has a parent without any check, while the
    // framework refuses it with AlreadyParentedException.
    values.put(p.name, v == null ? NULL : v);
    if (v instanceof BComplex) {
      ((BComplex)v).parent = this;
      ((BComplex)v).name = p.name;
    }
  }

  /** Adds a dynamic property holding v. */
  Property addSlot(String name, BValue v, int flags) {
    // A taken name throws a plain BajaRuntimeException here, while the framework throws
    // DuplicateSlotException.
    if (getSlot(name) != null) throw new BajaRuntimeException("Duplicate slot name " + name + " on " + getSlotPath());
    Property p = new Property(name, flags, v, null);
    store(p, v);
    slots.add(p);
    return p;
  }

  /** The children of the given class, in slot order, as an array of that class. */
  public Object[] getChildren(Class c) {
    List<Object> l = new ArrayList<>();
    for (Slot s : slots) {
      Object v = s instanceof Property ? getValue((Property)s) : null;
      if (c.isInstance(v)) l.add(v);
    }
    return l.toArray((Object[])Array.newInstance(c, l.size()));
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public String getName() { return name; }

  public BComplex getParent() { return parent; }

  public String getDisplayName(Context cx) { return name != null ? name : getType().getDisplayName(cx); }

  public SlotPath getSlotPath() {
    StringBuilder sb = new StringBuilder();
    for (BComplex c = this; c.parent != null; c = c.parent) sb.insert(0, "/" + c.name);
    return new SlotPath(sb.length() == 0 ? "/" : sb.toString());
  }

  /** A deep copy of the same class: its properties and dynamic slots. */
  public BValue newCopy() {
    BComplex c;
    try {
      Constructor<? extends BComplex> k = getClass().getDeclaredConstructor();
      k.setAccessible(true);
      c = k.newInstance();
    } catch (Exception e) {
      throw new BajaRuntimeException("Cannot copy " + getType(), e);
    }
    for (Slot s : slots) {
      if (!(s instanceof Property)) continue;
      Object v = getValue((Property)s);
      if (v instanceof BComplex) v = ((BComplex)v).newCopy();
      if (c.getSlot(s.name) == null) c.slots.add(s);
      c.store(s, v);
    }
    return c;
  }
}
