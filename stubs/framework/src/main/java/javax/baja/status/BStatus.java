// Stand-in for the host framework's javax.baja.status.BStatus.
package javax.baja.status;

import javax.baja.sys.BSimple;

/** The status bits of a value; no bit set is ok. */
public final class BStatus extends BSimple {
  /**
   * Only disabled, fault, down and stale exist in this stub, while the framework's BStatus also
   * has alarm, overridden and null bits.
   */
  public static final int DISABLED = 1;
  public static final int FAULT = 2;
  public static final int DOWN = 4;
  public static final int STALE = 16;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus down = new BStatus(DOWN);
  public static final BStatus stale = new BStatus(STALE);

  private final int bits;

  private BStatus(int bits) { this.bits = bits; }

  public static BStatus make(int bits) { return new BStatus(bits); }

  public boolean isOk() { return bits == 0; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }

  public boolean isFault() { return (bits & FAULT) != 0; }

  public boolean isDown() { return (bits & DOWN) != 0; }

  public boolean isStale() { return (bits & STALE) != 0; }

  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits; }

  public int hashCode() { return bits; }

  public String toString() {
    if (bits == 0) return "{ok}";
    StringBuilder sb = new StringBuilder();
    if (isDisabled()) sb.append(",disabled");
    if (isFault()) sb.append(",fault");
    if (isDown()) sb.append(",down");
    if (isStale()) sb.append(",stale");
    return "{" + sb.substring(1) + "}";
  }
}
