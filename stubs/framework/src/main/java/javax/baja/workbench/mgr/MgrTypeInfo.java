// Stand-in for the host framework's javax.baja.workbench.mgr.MgrTypeInfo.
package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;

/** A kind of component a manager can make. */
public abstract class MgrTypeInfo {
  public abstract String getDisplayName();

  public BImage getIcon() { return null; }

  public abstract BComponent newInstance();

  /** True if an existing component can be matched to a discovered object as this kind. */
  public boolean isMatchable(BComponent c) { return false; }

  public String toString() { return getDisplayName(); }
}
