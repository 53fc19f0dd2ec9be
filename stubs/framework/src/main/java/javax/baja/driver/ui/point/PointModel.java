// Stand-in for the host framework's javax.baja.driver.ui.point.PointModel.
package javax.baja.driver.ui.point;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrModel;

/** The point manager's table: the points and point folders. */
public abstract class PointModel extends MgrModel {
  public PointModel(BPointManager manager) { super(manager); }

  protected boolean include(BComponent c) { return c instanceof BControlPoint || c instanceof BPointFolder; }
}
