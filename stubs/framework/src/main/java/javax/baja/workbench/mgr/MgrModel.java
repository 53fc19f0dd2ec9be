// Stand-in for the host framework's javax.baja.workbench.mgr.MgrModel.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;

/** The manager's table of the components under its current value. */
public abstract class MgrModel {
  private final BAbstractManager manager;
  private MgrColumn[] columns;

  public MgrModel(BAbstractManager manager) { this.manager = manager; }

  protected abstract MgrColumn[] makeColumns();

  public MgrColumn[] getColumns() {
    if (columns == null) columns = makeColumns();
    return columns;
  }

  /** The kinds of component the "new" command offers. */
  public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[0]; }

  public BComponent newInstance(MgrTypeInfo type) { return type.newInstance(); }

  public MgrTypeInfo toType(BComponent c) { return null; }

  /** True if the child is a row of the table. */
  protected boolean include(BComponent c) { return true; }

  public BComponent[] getRows() {
    List<BComponent> l = new ArrayList<>();
    for (BComponent c : ((BComponent)manager.getCurrentValue()).getChildComponents()) if (include(c)) l.add(c);
    return l.toArray(new BComponent[0]);
  }

  public String getText(BComponent row, MgrColumn col) { return col.toDisplayString(this, row); }
}
