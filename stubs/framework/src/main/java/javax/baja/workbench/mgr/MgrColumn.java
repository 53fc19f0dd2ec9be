// Stand-in for the host framework's javax.baja.workbench.mgr.MgrColumn.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

/** A column of a manager's table: what it shows of a row, and how an edit sets it. */
public abstract class MgrColumn {
  private final String name;
  private final int flags;

  protected MgrColumn(String name, int flags) {
    this.name = name;
    this.flags = flags;
  }

  public String getName() { return name; }

  public int getFlags() { return flags; }

  /** The cell value of a row (a component). */
  public abstract Object get(MgrModel model, BComponent row);

  public String toDisplayString(MgrModel model, BComponent row) { return String.valueOf(get(model, row)); }

  /** Sets an edited cell on the row's component. */
  public void set(BComponent row, BValue v) { throw new UnsupportedOperationException(name + " is not editable"); }

  static void put(BComplex c, Property p, BValue v) {
    if (v instanceof BInteger && c.getValue(p) instanceof Integer) c.setInt(p, ((BInteger)v).getInt(), null);
    else c.set(p, v, null);
  }

  /** The component's name. */
  public static class Name extends MgrColumn {
    public Name() { super("Name", 0); }

    public Object get(MgrModel model, BComponent row) { return row.getName(); }
  }

  /** The kind of the component, as the model names it. */
  public static class Type extends MgrColumn {
    public Type(int flags) { super("Type", flags); }

    public Object get(MgrModel model, BComponent row) {
      MgrTypeInfo t = model == null ? null : model.toType(row);
      return t != null ? t.getDisplayName() : row.getType().getDisplayName(null);
    }
  }

  /** A property of the component. */
  public static class Prop extends MgrColumn {
    private final Property prop;

    public Prop(Property prop, int flags) {
      super(prop.getName(), flags);
      this.prop = prop;
    }

    public Object get(MgrModel model, BComponent row) { return row.getValue(prop); }

    public void set(BComponent row, BValue v) { put(row, prop, v); }
  }

  /** A property reached through a path of properties (e.g. proxyExt, portAddress). */
  public static class PropPath extends MgrColumn {
    private final Property[] path;

    public PropPath(Property[] path, int flags) {
      super(path[path.length - 1].getName(), flags);
      this.path = path;
    }

    private BComplex owner(BComponent row) {
      BComplex c = row;
      for (int i = 0; i < path.length - 1; i++) c = (BComplex)c.get(path[i]);
      return c;
    }

    public Object get(MgrModel model, BComponent row) { return owner(row).getValue(path[path.length - 1]); }

    public void set(BComponent row, BValue v) { put(owner(row), path[path.length - 1], v); }
  }

  /** The component's text. */
  public static class ToString extends MgrColumn {
    public ToString(String name, int flags) { super(name, flags); }

    public Object get(MgrModel model, BComponent row) { return row.toString(null); }
  }
}
