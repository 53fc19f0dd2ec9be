// Stand-in for the host framework's javax.baja.status.BStatusEnum.
package javax.baja.status;

import javax.baja.sys.BEnum;

public class BStatusEnum extends BStatusValue {
  /**
   * Null here, unlike the framework's BStatusEnum, which starts with a default enum.
   */
  private BEnum value;

  public BEnum getValue() { return value; }

  void copyValue(BStatusValue from) { if (from instanceof BStatusEnum) value = ((BStatusEnum)from).value; }

  String valueText() { return String.valueOf(value); }
}
