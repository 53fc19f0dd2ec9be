// Stand-in for the host framework's javax.baja.control.BBooleanPoint.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanPoint extends BControlPoint {
  public static final Property out = newProperty(Flags.READONLY, new BStatusBoolean(), null);

  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);
}
