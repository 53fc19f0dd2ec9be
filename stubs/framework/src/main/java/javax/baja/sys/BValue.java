// Stand-in for the host framework's javax.baja.sys.BValue.
package javax.baja.sys;

/** A value that can live in a slot. */
public abstract class BValue extends BObject {
  /** Simples are immutable, so the copy of a simple is itself. */
  public BValue newCopy() { return this; }
}
