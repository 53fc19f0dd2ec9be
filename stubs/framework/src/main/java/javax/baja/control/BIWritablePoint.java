// Stand-in for the host framework's javax.baja.control.BIWritablePoint.
package javax.baja.control;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A point whose value is set by the station and written out through its proxy. */
public interface BIWritablePoint extends BInterface {
  Type TYPE = Sys.loadType(BIWritablePoint.class);
}
