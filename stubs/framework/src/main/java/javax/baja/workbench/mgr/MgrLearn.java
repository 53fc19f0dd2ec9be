// Stand-in for the host framework's javax.baja.workbench.mgr.MgrLearn.
package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;

/** The manager's learn table: the objects a discovery job found, and how each becomes a row. */
public abstract class MgrLearn {
  private final BAbstractManager manager;
  private MgrColumn[] columns;
  private Object[] roots = new Object[0];
  private BJob job;

  public MgrLearn(BAbstractManager manager) { this.manager = manager; }

  protected abstract MgrColumn[] makeColumns();

  public MgrColumn[] getColumns() {
    if (columns == null) columns = makeColumns();
    return columns;
  }

  /** Follows the job of that ord: jobComplete(job) is called when it ends. */
  public void setJob(BOrd ord) {
    BJob j = (BJob)ord.resolve(null).get();
    job = j;
    j.whenDone(() -> jobComplete(j));
  }

  public BJob getJob() { return job; }

  public void jobComplete(BJob job) {}

  public BImage getIcon(Object discovered) { return null; }

  /** The kinds of component a discovered object can be added as; the first is the default. */
  public MgrTypeInfo[] toTypes(Object discovered) { return new MgrTypeInfo[0]; }

  /** Fills a new row from a discovered object. */
  public void toRow(Object discovered, MgrEditRow row) {}

  public boolean isExisting(Object discovered, BComponent c) { return false; }

  public void updateRoots(Object[] roots) { this.roots = roots; }

  public Object[] getRoots() { return roots; }

  public String getText(Object discovered, MgrColumn col) { return col.toDisplayString(null, (BComponent)discovered); }
}
