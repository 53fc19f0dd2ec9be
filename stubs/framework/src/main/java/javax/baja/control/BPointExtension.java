// Stand-in for the host framework's javax.baja.control.BPointExtension.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/** A child of a control point acting on its value. */
public abstract class BPointExtension extends BComponent {
  public BControlPoint getParentPoint() {
    return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null;
  }

  public BFacets getPointFacets() {
    BControlPoint p = getParentPoint();
    return p == null ? BFacets.NULL : p.getFacets();
  }

  /** Called each time the point computes its out; may change the value. */
  public void onExecute(BStatusValue out, Context cx) {}
}
