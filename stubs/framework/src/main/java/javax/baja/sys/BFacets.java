// Stand-in for the host framework's javax.baja.sys.BFacets.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.units.BUnit;

/** An immutable map of named data values (units, precision, editor hints, ...). */
public final class BFacets extends BSimple {
  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());

  private final Map<String, BObject> map;

  private BFacets(Map<String, BObject> map) { this.map = map; }

  public static BFacets make(String key, String value) { return NULL.with(key, BString.make(value)); }

  public static BFacets make(String k1, BIDataValue v1, String k2, BIDataValue v2) {
    return NULL.with(k1, (BObject)v1).with(k2, (BObject)v2);
  }

  public static BFacets make(BFacets base, String key, BIDataValue value) {
    return (base == null ? NULL : base).with(key, (BObject)value);
  }

  public static BFacets makeBoolean(String trueText, String falseText) {
    return NULL.with("trueText", BString.make(trueText)).with("falseText", BString.make(falseText));
  }

  public static BFacets makeInt(BUnit units) { return NULL.with("units", units); }

  private BFacets with(String key, BObject value) {
    Map<String, BObject> m = new LinkedHashMap<>(map);
    m.put(key, value);
    return new BFacets(m);
  }

  /** The value of a key, or null. */
  public BObject get(String key) { return map.get(key); }

  public BObject get(String key, BObject def) {
    BObject v = map.get(key);
    return v == null ? def : v;
  }

  public boolean equals(Object o) { return o instanceof BFacets && ((BFacets)o).map.equals(map); }

  public int hashCode() { return map.hashCode(); }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet()) {
      if (sb.length() > 0) sb.append(',');
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }
}
