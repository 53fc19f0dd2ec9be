// Stand-in for the host framework's javax.baja.status.BStatusString.
package javax.baja.status;

public class BStatusString extends BStatusValue {
  private String value = "";

  public String getValue() { return value; }

  void copyValue(BStatusValue from) { if (from instanceof BStatusString) value = ((BStatusString)from).value; }

  String valueText() { return value; }
}
