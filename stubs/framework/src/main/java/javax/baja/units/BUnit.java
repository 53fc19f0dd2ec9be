// Stand-in for the host framework's javax.baja.units.BUnit.
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BSimple;

/**
 * A unit of measure: a quantity and its scale and offset to that quantity's base unit
 * (base = value * scale + offset). Units of the same quantity convert into each other; the null
 * unit passes values through.
 */
public final class BUnit extends BSimple implements BIDataValue {
  static final Map<String, BUnit> UNITS = new LinkedHashMap<>();

  public static final BUnit NULL = new BUnit("null", "", "", 1, 0);

  static {
    // Only these ten units exist in this stub, far fewer than the framework's unit database, so
    // any other name throws here.
    unit("volt", "V", "voltage", 1, 0);
    unit("millivolt", "mV", "voltage", 0.001, 0);
    unit("ampere", "A", "current", 1, 0);
    unit("milliampere", "mA", "current", 0.001, 0);
    unit("ohm", "\u03a9", "resistance", 1, 0);
    unit("kilohm", "k\u03a9", "resistance", 1000, 0);
    unit("kelvin", "K", "temperature", 1, 0);
    unit("celsius", "\u00b0C", "temperature", 1, 273.15);
    unit("fahrenheit", "\u00b0F", "temperature", 5.0 / 9, 273.15 - 32 * 5.0 / 9);
    unit("percent", "%", "ratio", 0.01, 0);
  }

  private final String name;
  private final String symbol;
  private final String quantity;
  private final double scale;
  private final double offset;

  private BUnit(String name, String symbol, String quantity, double scale, double offset) {
    this.name = name;
    this.symbol = symbol;
    this.quantity = quantity;
    this.scale = scale;
    this.offset = offset;
  }

  private static void unit(String name, String symbol, String quantity, double scale, double offset) {
    UNITS.put(name, new BUnit(name, symbol, quantity, scale, offset));
  }

  /** The unit of that name; an unknown name throws. */
  public static BUnit getUnit(String name) {
    BUnit u = UNITS.get(name);
    if (u == null) throw new UnitException("Unknown unit " + name);
    return u;
  }

  public String getSymbol() { return symbol; }

  public boolean isNull() { return this == NULL; }

  public boolean isConvertible(BUnit u) { return !isNull() && quantity.equals(u.quantity); }

  public double convertTo(BUnit to, double v) {
    if (to == this || isNull() || to.isNull()) return v;
    if (!isConvertible(to)) throw new UnitException("Not convertible: " + this + " -> " + to);
    return (v * scale + offset - to.offset) / to.scale;
  }

  public String toString() { return name; }
}
