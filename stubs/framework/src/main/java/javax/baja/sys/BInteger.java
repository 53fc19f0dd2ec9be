// Stand-in for the host framework's javax.baja.sys.BInteger.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BInteger extends BSimple implements BIDataValue {
  private final int v;

  private BInteger(int v) { this.v = v; }

  public static BInteger make(int v) { return new BInteger(v); }

  public int getInt() { return v; }

  public boolean equals(Object o) { return o instanceof BInteger && ((BInteger)o).v == v; }

  public int hashCode() { return v; }

  public String toString() { return String.valueOf(v); }
}
