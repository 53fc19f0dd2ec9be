// Stand-in for the host framework's javax.baja.units.UnitDatabase.
package javax.baja.units;

/** Looks units up by name. */
public final class UnitDatabase {
  private UnitDatabase() {}

  public static BUnit getUnit(String name) { return BUnit.getUnit(name); }
}
