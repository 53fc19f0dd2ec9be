// Stand-in for the host framework's javax.baja.control.ext.BAbstractProxyExt.
package javax.baja.control.ext;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusValue;

/** The extension that links a point to its source: the point takes its value from here. */
public abstract class BAbstractProxyExt extends BPointExtension {
  /** The value for the point's out (already converted), or null while there is none. */
  public BStatusValue getProxyValue() { return null; }

  /** Called when a writable point was set, with its new out. */
  public void pointWritten(BStatusValue out) {}
}
