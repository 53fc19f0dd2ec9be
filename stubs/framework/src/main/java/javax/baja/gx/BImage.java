// Stand-in for the host framework's javax.baja.gx.BImage.
package javax.baja.gx;

import javax.baja.sys.BSimple;

/** An image, known by its ord; nothing is drawn here. */
public final class BImage extends BSimple {
  private final String ord;

  private BImage(String ord) { this.ord = ord; }

  public static BImage make(String ord) { return new BImage(ord); }

  public String toString() { return ord; }
}
