// Stand-in for the host framework's javax.baja.sys.BFrozenEnum.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.util.Lexicon;

/**
 * An enum fixed by its class: the range is the public static final instances of the class
 * (DEFAULT and other aliases ignored), tagged with their field names.
 */
public abstract class BFrozenEnum extends BEnum {
  private static final Map<Class<?>, BEnumRange> RANGES = new ConcurrentHashMap<>();

  private final int ordinal;

  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  static BEnumRange rangeOf(Class<?> c) {
    BEnumRange r = RANGES.get(c);
    if (r != null) return r;
    r = new BEnumRange();
    for (Field f : c.getDeclaredFields()) {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || f.getType() != c || f.getName().equals("DEFAULT")) continue;
      try {
        f.setAccessible(true);
        BEnum e = (BEnum)f.get(null);
        if (e != null && !r.tags.containsKey(e)) r.add(f.getName(), e);
      } catch (IllegalAccessException ex) {
        throw new BajaRuntimeException("Cannot read " + f, ex);
      }
    }
    RANGES.put(c, r);
    return r;
  }

  public int getOrdinal() { return ordinal; }

  public BEnumRange getRange() { return rangeOf(getClass()); }

  public String getTag() { return getRange().tags.get(this); }

  /** The display text: the module lexicon's entry for the tag, else the tag made friendly. */
  public String getDisplayTag(Context cx) {
    String s = Lexicon.make(getClass()).getText(getTag());
    return s.equals(getTag()) ? Lexicon.friendly(getTag()) : s;
  }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }

  public int hashCode() { return ordinal; }

  public String toString() { return getDisplayTag(null); }

  public String encodeToString() { return getTag(); }

  public BObject decodeFromString(String s) { return getRange().get(s); }
}
