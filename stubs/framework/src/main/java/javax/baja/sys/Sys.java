// Stand-in for the host framework's javax.baja.sys.Sys.
package javax.baja.sys;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type registry and system facts. A module is a class path root (jar or folder) with a
 * module.properties file naming it ("name=onyxxDriver"); a class belongs to the module of its root.
 */
public final class Sys {
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static final Map<String, BModule> MODULES = new ConcurrentHashMap<>();
  private static final Map<Class<?>, BModule> CLASS_MODULES = new ConcurrentHashMap<>();

  private Sys() {}

  /** Registers a class: names its static slots after their fields and builds its enum range. */
  public static Type loadType(Class c) {
    Type t = getType(c);
    if (BComplex.class.isAssignableFrom(c)) BComplex.slotsOf(c);
    if (BFrozenEnum.class.isAssignableFrom(c)) BFrozenEnum.rangeOf(c);
    return t;
  }

  public static Type getType(Class<?> c) { return TYPES.computeIfAbsent(c, Type::new); }

  public static BModule getModuleForClass(Class c) {
    BModule m = CLASS_MODULES.get(c);
    if (m == null) CLASS_MODULES.put(c, m = findModule(c));
    return m;
  }

  private static BModule findModule(Class<?> c) {
    URL u = c.getResource(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class");
    String where = u == null ? "" : u.toString();
    try {
      Enumeration<URL> e = Sys.class.getClassLoader().getResources("module.properties");
      while (e.hasMoreElements()) {
        String s = e.nextElement().toString();
        String root = s.substring(0, s.length() - "module.properties".length());
        if (where.startsWith(root)) return getModule(root, s);
      }
    } catch (Exception ex) {
      throw new BajaRuntimeException("Cannot read module.properties", ex);
    }
    return MODULES.computeIfAbsent("baja", n -> new BModule(n, null));
  }

  /** The module of that name on the class path, or null. */
  public static BModule getModule(String name) {
    try {
      Enumeration<URL> e = Sys.class.getClassLoader().getResources("module.properties");
      while (e.hasMoreElements()) {
        String s = e.nextElement().toString();
        BModule m = getModule(s.substring(0, s.length() - "module.properties".length()), s);
        if (m.getModuleName().equals(name)) return m;
      }
    } catch (Exception ex) {
      throw new BajaRuntimeException("Cannot read module.properties", ex);
    }
    return null;
  }

  private static BModule getModule(String root, String file) throws Exception {
    BModule m = MODULES.get(root);
    if (m != null) return m;
    Properties p = new Properties();
    try (InputStream in = new URL(file).openStream()) { p.load(in); }
    m = new BModule(p.getProperty("name"), root);
    MODULES.put(root, m);
    return m;
  }

  /** This machine's id: "Linux-" and its machine id in groups of four hex digits. */
  public static String getHostId() {
    String id;
    try {
      id = new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim();
    } catch (Exception e) {
      id = Integer.toHexString(System.getProperty("user.name").hashCode());
    }
    StringBuilder sb = new StringBuilder("Linux");
    for (int i = 0; i < id.length(); i += 4) sb.append('-').append(id, i, Math.min(i + 4, id.length()));
    return sb.toString();
  }
}
