// Stand-in for the host framework's javax.baja.status.BStatusValue.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;

/** A value with its status. */
public abstract class BStatusValue extends BStruct {
  private BStatus status = BStatus.ok;

  public BStatus getStatus() { return status; }

  public void setStatus(BStatus s) { status = s; }

  /** Copies status and, from a value of the same kind, the value. */
  public void copyFrom(BStatusValue from) {
    status = from.status;
    copyValue(from);
  }

  abstract void copyValue(BStatusValue from);

  public BValue newCopy() {
    BStatusValue v = (BStatusValue)getType().getInstance();
    v.copyFrom(this);
    return v;
  }

  abstract String valueText();

  public String toString() { return valueText() + " " + status; }
}
