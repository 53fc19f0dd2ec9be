// Stand-in for the host framework's javax.baja.sys.BObject.
package javax.baja.sys;

/** Root of every framework object; its type is registered by Sys.loadType. */
public abstract class BObject {
  public Type getType() { return Sys.getType(getClass()); }

  public String toString(Context cx) { return toString(); }
}
