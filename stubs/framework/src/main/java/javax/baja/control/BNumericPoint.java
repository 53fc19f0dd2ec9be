// Stand-in for the host framework's javax.baja.control.BNumericPoint.
package javax.baja.control;

import java.util.Locale;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public class BNumericPoint extends BControlPoint {
  public static final Property out = newProperty(Flags.READONLY, new BStatusNumeric(), null);

  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericPoint.class);

  /** The value with the precision and units of the facets, and the status. */
  public String toString(Context cx) {
    Object p = getFacets().get("precision");
    Object u = getFacets().get("units");
    String s = String.format(Locale.ROOT, "%." + (p instanceof BInteger ? ((BInteger)p).getInt() : 2) + "f", getOut().getValue());
    if (u instanceof BUnit && !((BUnit)u).isNull()) s += " " + ((BUnit)u).getSymbol();
    return s + " " + getOut().getStatus();
  }
}
