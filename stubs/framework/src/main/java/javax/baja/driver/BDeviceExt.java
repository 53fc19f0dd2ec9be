// Stand-in for the host framework's javax.baja.driver.BDeviceExt.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

/** An extension of a device (its points, ...). */
public abstract class BDeviceExt extends BComponent {
  public BDevice getDevice() {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BDevice) return (BDevice)c;
    return null;
  }

  public BDeviceNetwork getNetwork() {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }
}
