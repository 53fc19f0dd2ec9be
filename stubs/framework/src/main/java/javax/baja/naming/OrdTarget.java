// Stand-in for the host framework's javax.baja.naming.OrdTarget.
package javax.baja.naming;

import javax.baja.sys.BObject;

/** What an ord resolved to. */
public final class OrdTarget {
  private final BObject target;

  OrdTarget(BObject target) { this.target = target; }

  public BObject get() { return target; }
}
