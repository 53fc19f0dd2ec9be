// Stand-in for the host framework's javax.baja.driver.BDevice.
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** A device of a network, with its status (from its ping and config results) and its enabled switch. */
public abstract class BDevice extends BComponent {
  public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Action ping = newAction(0, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) {
    setBoolean(enabled, v, null);
    updateStatus(null);
  }

  public void ping() { invoke(ping, null, null); }

  /**
   * Counts every ping as good without contacting the device. In the framework, doPing is abstract,
   * and each driver implements it.
   */
  public void doPing() { pingOk(); }

  public abstract Type getNetworkType();

  /** The network above this device. */
  public BDeviceNetwork getNetwork() {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BDeviceNetwork) return (BDeviceNetwork)c;
    return null;
  }

  public boolean isDisabled() { return !getEnabled() || getStatus().isDisabled(); }

  public boolean isFault() { return getStatus().isFault(); }

  /** A fault that configuration cannot clear; none here. */
  public boolean isFatalFault() { return false; }

  public boolean isDown() { return getStatus().isDown(); }

  private volatile boolean down;
  private volatile boolean configFault;

  public void pingOk() {
    down = false;
    updateStatus(null);
  }

  public void pingFail(String cause) {
    down = true;
    updateStatus(cause);
  }

  public void configOk() {
    configFault = false;
    updateStatus(null);
  }

  public void configFail(String cause) {
    configFault = true;
    updateStatus(cause);
  }

  /** Status from the device's state: disabled if not enabled, fault on a config fault, down. */
  private void updateStatus(String cause) {
    if (cause != null) setString(faultCause, cause, null);
    else if (!down && !configFault) setString(faultCause, "", null);
    setStatus(BStatus.make((getEnabled() ? 0 : BStatus.DISABLED) | (configFault ? BStatus.FAULT : 0) | (down ? BStatus.DOWN : 0)));
  }
}
