// Stand-in for the host framework's javax.baja.driver.point.BDefaultProxyConversion.
package javax.baja.driver.point;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.units.BUnit;

/** Passes values through, converting numbers from the device units to the point units. */
public final class BDefaultProxyConversion extends BProxyConversion {
  public static final BDefaultProxyConversion DEFAULT = new BDefaultProxyConversion();

  private BDefaultProxyConversion() {}

  public void convertDeviceToProxy(BProxyExt ext, BStatusValue device, BStatusValue proxy) {
    proxy.copyFrom(device);
    if (proxy instanceof BStatusNumeric) {
      BStatusNumeric n = (BStatusNumeric)proxy;
      n.setValue(units(ext, false).convertTo(units(ext, true), n.getValue()));
    }
  }

  public void convertProxyToDevice(BProxyExt ext, BStatusValue proxy, BStatusValue device) {
    device.copyFrom(proxy);
    if (device instanceof BStatusNumeric) {
      BStatusNumeric n = (BStatusNumeric)device;
      n.setValue(units(ext, true).convertTo(units(ext, false), n.getValue()));
    }
  }

  /** The point's units (or the device's); the null unit where none or not convertible. */
  private static BUnit units(BProxyExt ext, boolean point) {
    Object p = ext.getPointFacets().get("units", BUnit.NULL);
    Object d = ext.getDeviceFacets().get("units", BUnit.NULL);
    if (!(p instanceof BUnit) || !(d instanceof BUnit) || !((BUnit)p).isConvertible((BUnit)d)) return BUnit.NULL;
    return (BUnit)(point ? p : d);
  }

  public String toString() { return "default"; }
}
