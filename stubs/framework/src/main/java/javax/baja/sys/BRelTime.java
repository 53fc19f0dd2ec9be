// Stand-in for the host framework's javax.baja.sys.BRelTime.
package javax.baja.sys;

/** A relative time in milliseconds. */
public final class BRelTime extends BSimple {
  private final long ms;

  private BRelTime(long ms) { this.ms = ms; }

  public static BRelTime make(long ms) { return new BRelTime(ms); }

  public static BRelTime makeSeconds(int s) { return new BRelTime(s * 1000L); }

  public static BRelTime makeMinutes(int m) { return new BRelTime(m * 60000L); }

  public long getMillis() { return ms; }

  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime)o).ms == ms; }

  public int hashCode() { return Long.hashCode(ms); }

  public String toString() { return ms + "ms"; }
}
