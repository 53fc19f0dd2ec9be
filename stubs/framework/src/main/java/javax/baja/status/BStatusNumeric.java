// Stand-in for the host framework's javax.baja.status.BStatusNumeric.
package javax.baja.status;

public class BStatusNumeric extends BStatusValue {
  /**
   * The value is a plain field here, while the framework keeps it in a property slot.
   */
  private double value;

  public BStatusNumeric() {}

  public BStatusNumeric(double value) { this.value = value; }

  public double getValue() { return value; }

  public double getNumeric() { return value; }

  public void setValue(double v) { value = v; }

  void copyValue(BStatusValue from) { if (from instanceof BStatusNumeric) value = ((BStatusNumeric)from).value; }

  String valueText() { return String.valueOf(value); }
}
