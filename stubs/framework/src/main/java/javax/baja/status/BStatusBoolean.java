// Stand-in for the host framework's javax.baja.status.BStatusBoolean.
package javax.baja.status;

public class BStatusBoolean extends BStatusValue {
  /**
   * The value is a plain field here, while the framework keeps it in a property slot.
   */
  private boolean value;

  public BStatusBoolean() {}

  public BStatusBoolean(boolean value) { this.value = value; }

  public boolean getValue() { return value; }

  public boolean getBoolean() { return value; }

  public void setValue(boolean v) { value = v; }

  void copyValue(BStatusValue from) { if (from instanceof BStatusBoolean) value = ((BStatusBoolean)from).value; }

  String valueText() { return String.valueOf(value); }
}
