// Stand-in for the host framework's javax.baja.driver.point.BIPointFolder.
package javax.baja.driver.point;

import javax.baja.sys.BInterface;

/** A container of a device's points. */
public interface BIPointFolder extends BInterface {
  /** The device's point extension; IllegalStateException if there is none above. */
  BPointDeviceExt getDeviceExt();
}
