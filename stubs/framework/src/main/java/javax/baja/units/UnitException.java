// Stand-in for the host framework's javax.baja.units.UnitException.
package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

/** Thrown when a value cannot be converted between units. */
public class UnitException extends BajaRuntimeException {
  public UnitException(String msg) { super(msg); }
}
