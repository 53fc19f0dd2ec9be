// Stand-in for the host framework's javax.baja.naming.BOrd.
package javax.baja.naming;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.file.BIFile;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

/**
 * An object's address. Resolves "module://<module>/<path>" to that file of the module and ords
 * made by register(...) (such as a submitted job's) to their object.
 */
public final class BOrd extends BSimple {
  private static final Map<String, BObject> REGISTERED = new ConcurrentHashMap<>();

  private final String ord;

  private BOrd(String ord) { this.ord = ord; }

  public static BOrd make(String ord) { return new BOrd(ord); }

  /** An ord naming that object, resolvable while the program runs. */
  public static BOrd register(String ord, BObject target) {
    REGISTERED.put(ord, target);
    return new BOrd(ord);
  }

  /**
   * base is ignored here; the framework's resolve uses it to resolve relative ords.
   */
  public OrdTarget resolve(BObject base) {
    BObject t = REGISTERED.get(ord);
    if (t != null) return new OrdTarget(t);
    if (ord.startsWith("module://")) {
      String rest = ord.substring("module://".length());
      int i = rest.indexOf('/');
      BModule m = Sys.getModule(rest.substring(0, i));
      URL u = m == null ? null : m.getResource(rest.substring(i + 1));
      if (u != null) return new OrdTarget(new ModuleFile(u));
    }
    throw new BajaRuntimeException("Unresolved ord: " + ord);
  }

  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }

  public int hashCode() { return ord.hashCode(); }

  public String toString() { return ord; }

  /** A file inside a module. */
  static final class ModuleFile extends BObject implements BIFile {
    private final URL url;

    ModuleFile(URL url) { this.url = url; }

    public InputStream getInputStream() throws IOException { return url.openStream(); }
  }
}
