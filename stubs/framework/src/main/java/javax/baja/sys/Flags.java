// Stand-in for the host framework's javax.baja.sys.Flags.
package javax.baja.sys;

/** Slot flag bits. */
public final class Flags {
  public static final int READONLY = 1;
  public static final int HIDDEN = 4;
  /** An action with this flag runs off the caller's thread. */
  public static final int ASYNC = 16;

  private Flags() {}
}
