// Stand-in for the host framework's javax.baja.control.BNumericWritable.
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A numeric point set by the station: the set value becomes out and is written through the proxy. */
public class BNumericWritable extends BNumericPoint implements BIWritablePoint {
  public static final Property fallback = newProperty(0, new BStatusNumeric(), null);
  public static final Action set = newAction(0, new BStatusNumeric(), null);

  public BStatusNumeric getFallback() { return (BStatusNumeric)get(fallback); }

  public void set(double v) { invoke(set, new BStatusNumeric(v), null); }

  public void doSet(BStatusNumeric v) {
    set(fallback, v.newCopy(), null);
    execute();
    getProxyExt().pointWritten(getOutStatusValue());
  }

  protected BStatusValue getInputValue() { return getFallback(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericWritable.class);
}
