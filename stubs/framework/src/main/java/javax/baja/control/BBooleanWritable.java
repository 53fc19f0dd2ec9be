// Stand-in for the host framework's javax.baja.control.BBooleanWritable.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A boolean point set by the station: the set value becomes out and is written through the proxy. */
public class BBooleanWritable extends BBooleanPoint implements BIWritablePoint {
  public static final Property fallback = newProperty(0, new BStatusBoolean(), null);
  public static final Action set = newAction(0, new BStatusBoolean(), null);

  public BStatusBoolean getFallback() { return (BStatusBoolean)get(fallback); }

  public void set(boolean v) { invoke(set, new BStatusBoolean(v), null); }

  public void doSet(BStatusBoolean v) {
    set(fallback, v.newCopy(), null);
    execute();
    getProxyExt().pointWritten(getOutStatusValue());
  }

  protected BStatusValue getInputValue() { return getFallback(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanWritable.class);
}
