// Stand-in for the host framework's javax.baja.sys.BEnum.
package javax.baja.sys;

/** An enumerated value: ordinal and tag. */
public abstract class BEnum extends BSimple {
  public abstract int getOrdinal();

  public abstract String getTag();

  public abstract BEnumRange getRange();
}
