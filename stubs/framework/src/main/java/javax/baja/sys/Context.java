// Stand-in for the host framework's javax.baja.sys.Context.
package javax.baja.sys;

/** Context of a call; compared by identity. */
public interface Context {
  Context NULL = new Context() { public String toString() { return "NULL"; } };
  /** Passed while a station is being loaded. */
  Context decoding = new Context() { public String toString() { return "decoding"; } };
}
