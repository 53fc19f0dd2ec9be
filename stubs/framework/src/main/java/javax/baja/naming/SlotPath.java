// Stand-in for the host framework's javax.baja.naming.SlotPath.
package javax.baja.naming;

/** The path of a component from the station root, e.g. "slot:/Drivers/OnyxxNetwork". */
public final class SlotPath {
  private final String path;

  public SlotPath(String path) { this.path = path; }

  public String toString() { return "slot:" + path; }
}
