// Stand-in for the host framework's javax.baja.driver.point.BProxyConversion.
package javax.baja.driver.point;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BSimple;

/** Converts values between a device and its proxy point. */
public abstract class BProxyConversion extends BSimple {
  public abstract void convertDeviceToProxy(BProxyExt ext, BStatusValue device, BStatusValue proxy) throws Exception;

  public abstract void convertProxyToDevice(BProxyExt ext, BStatusValue proxy, BStatusValue device) throws Exception;
}
