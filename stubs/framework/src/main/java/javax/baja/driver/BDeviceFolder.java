// Stand-in for the host framework's javax.baja.driver.BDeviceFolder.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

/** A folder of devices in a network. */
public class BDeviceFolder extends BComponent {
  public BDeviceNetwork getNetwork() {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BDeviceNetwork) return (BDeviceNetwork)c;
    return null;
  }
}
