// Stand-in for the host framework's javax.baja.query.BNull.
package javax.baja.query;

import javax.baja.sys.BSimple;

/** The null value. */
public final class BNull extends BSimple {
  public static final BNull DEFAULT = new BNull();

  private BNull() {}

  public String toString() { return "null"; }
}
