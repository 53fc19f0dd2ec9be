// Stand-in for the host framework's javax.baja.sys.BModule.
package javax.baja.sys;

import java.net.URL;

/** A module: a name and the class path root (jar or folder) holding its module.properties. */
public final class BModule {
  private final String name;
  private final String root;

  BModule(String name, String root) {
    this.name = name;
    this.root = root;
  }

  public String getModuleName() { return name; }

  /** A file of the module, by its path inside the module; null if absent. */
  public URL getResource(String path) {
    try {
      if (root != null) {
        URL u = new URL(root + path);
        u.openStream().close();
        return u;
      }
    } catch (Exception e) {
      // not in the module's root, try the class path
    }
    return BModule.class.getClassLoader().getResource(path);
  }

  public String toString() { return name; }
}
