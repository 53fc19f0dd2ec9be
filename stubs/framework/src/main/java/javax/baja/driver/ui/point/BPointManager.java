// Stand-in for the host framework's javax.baja.driver.ui.point.BPointManager.
package javax.baja.driver.ui.point;

import javax.baja.workbench.mgr.BAbstractManager;

/** The manager view of a device's points. */
public abstract class BPointManager extends BAbstractManager {
}
