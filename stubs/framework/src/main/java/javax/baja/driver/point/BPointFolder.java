// Stand-in for the host framework's javax.baja.driver.point.BPointFolder.
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

/** A folder of points under a device's point extension. */
public class BPointFolder extends BComponent implements BIPointFolder {
  public BPointDeviceExt getDeviceExt() {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BPointDeviceExt) return (BPointDeviceExt)c;
    throw new IllegalStateException("Point folder outside a point device ext: " + getSlotPath());
  }

  public BDevice getDevice() { return getDeviceExt().getDevice(); }

  public BDeviceNetwork getNetwork() { return getDeviceExt().getNetwork(); }
}
