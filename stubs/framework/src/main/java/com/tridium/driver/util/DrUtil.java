// Stand-in for the host framework's com.tridium.driver.util.DrUtil.
package com.tridium.driver.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.Type;

/** Driver helpers. */
public final class DrUtil {
  private DrUtil() {}

  /** The nearest ancestor of that type, or null. */
  public static BComplex getParent(BComplex start, Type type) {
    for (BComplex c = start.getParent(); c != null; c = c.getParent()) if (c.getType().is(type)) return c;
    return null;
  }
}
