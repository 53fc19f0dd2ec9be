// Stand-in for the host framework's javax.baja.util.Lexicon.
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

/** A module's texts: the properties file "<module>.lexicon" at the class path root. */
public final class Lexicon {
  private static final Map<String, Lexicon> LEXICONS = new ConcurrentHashMap<>();

  private final Properties texts = new Properties();

  private Lexicon(String module) {
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream(module + ".lexicon")) {
      if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new BajaRuntimeException("Cannot read " + module + ".lexicon", e);
    }
  }

  /** The lexicon of the module the class belongs to. */
  public static Lexicon make(Class c) {
    return LEXICONS.computeIfAbsent(Sys.getModuleForClass(c).getModuleName(), Lexicon::new);
  }

  /** The text of a key; a missing key gives the key itself. */
  public String getText(String key) { return texts.getProperty(key, key); }

  /** "booleanResistiveInput" -> "Boolean Resistive Input", "contact_pulse" -> "Contact Pulse". */
  public static String friendly(String s) {
    StringBuilder sb = new StringBuilder();
    boolean up = true;
    for (char c : s.toCharArray()) {
      if (c == '_') { sb.append(' '); up = true; continue; }
      if (Character.isUpperCase(c) && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
      sb.append(up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return sb.toString();
  }
}
