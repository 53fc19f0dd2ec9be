// Stand-in for the host framework's javax.baja.workbench.mgr.MgrEditRow.
package javax.baja.workbench.mgr;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/** A row being edited before it goes into the station: its component, name and edited cells. */
public class MgrEditRow {
  private final BComponent target;
  private final Map<MgrColumn, BValue> cells = new LinkedHashMap<>();
  private String defaultName;

  public MgrEditRow(BComponent target) { this.target = target; }

  public BComponent getTarget() { return target; }

  public String getDefaultName() { return defaultName; }

  public void setDefaultName(String name) { defaultName = name; }

  public void setCell(MgrColumn col, BValue v) { cells.put(col, v); }

  /** Sets the edited cells on the component. */
  public void commit() {
    for (Map.Entry<MgrColumn, BValue> e : cells.entrySet()) e.getKey().set(target, e.getValue());
  }
}
