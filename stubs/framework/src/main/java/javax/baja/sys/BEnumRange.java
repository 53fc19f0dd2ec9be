// Stand-in for the host framework's javax.baja.sys.BEnumRange.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values of an enum, by ordinal and by tag. */
public final class BEnumRange extends BSimple {
  final Map<Integer, BEnum> byOrdinal = new LinkedHashMap<>();
  final Map<String, BEnum> byTag = new LinkedHashMap<>();
  final Map<BEnum, String> tags = new LinkedHashMap<>();

  void add(String tag, BEnum e) {
    byOrdinal.put(e.getOrdinal(), e);
    byTag.put(tag, e);
    tags.put(e, tag);
  }

  /** The value of an ordinal; with lenient false an unknown ordinal throws. */
  public BEnum get(int ordinal, boolean lenient) {
    BEnum e = byOrdinal.get(ordinal);
    if (e == null && !lenient) throw new BajaRuntimeException("Invalid ordinal " + ordinal);
    return e;
  }

  public BEnum get(String tag) {
    BEnum e = byTag.get(tag);
    if (e == null) throw new BajaRuntimeException("Invalid tag " + tag);
    return e;
  }

  public String toString() { return byTag.keySet().toString(); }
}
