// Stand-in for the host framework's javax.baja.driver.point.BPointDeviceExt.
package javax.baja.driver.point;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/** The points of a device, directly or in point folders. */
public abstract class BPointDeviceExt extends BDeviceExt implements BIPointFolder {
  public BPointDeviceExt getDeviceExt() { return this; }

  public abstract Type getDeviceType();

  public abstract Type getPointFolderType();

  public abstract Type getProxyExtType();

  /** Every point below, in folders too. */
  public BControlPoint[] getPoints() {
    List<BControlPoint> l = new ArrayList<>();
    collect(this, l);
    return l.toArray(new BControlPoint[0]);
  }

  private static void collect(BComponent c, List<BControlPoint> l) {
    for (BComponent k : c.getChildComponents()) {
      if (k instanceof BControlPoint) l.add((BControlPoint)k);
      else if (k instanceof BPointFolder) collect(k, l);
    }
  }
}
