// Stand-in for the host framework's javax.baja.sys.BString.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

/** A string value, as held in facets. */
public final class BString extends BSimple implements BIDataValue {
  private final String s;

  private BString(String s) { this.s = s; }

  public static BString make(String s) { return new BString(s); }

  public boolean equals(Object o) { return o instanceof BString && ((BString)o).s.equals(s); }

  public int hashCode() { return s.hashCode(); }

  public String toString() { return s; }
}
