// Stand-in for the host framework's javax.baja.driver.ui.point.PointController.
package javax.baja.driver.ui.point;

import javax.baja.workbench.mgr.MgrController;

/** The point manager's commands. */
public class PointController extends MgrController {
  public PointController(BPointManager manager) { super(manager); }
}
