// Stand-in for the host framework's javax.baja.driver.BDeviceNetwork.
package javax.baja.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.ping.BPingMonitor;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/** A network of devices, with its status (from its ping and config results and its enabled switch) and its ping monitor. */
public abstract class BDeviceNetwork extends BComponent {
  public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property monitor = newProperty(0, new BPingMonitor(), null);
  public static final Action ping = newAction(0, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) {
    setBoolean(enabled, v, null);
    updateStatus(null);
  }
  public BPingMonitor getMonitor() { return (BPingMonitor)get(monitor); }
  public void setMonitor(BPingMonitor v) { set(monitor, v, null); }

  public void ping() { invoke(ping, null, null); }

  public void doPing() { pingOk(); }

  public abstract Type getDeviceType();

  public abstract Type getDeviceFolderType();

  /** The devices of the network, in its device folders too. */
  public BDevice[] getDevices() {
    List<BDevice> l = new ArrayList<>();
    collect(this, l);
    return l.toArray(new BDevice[0]);
  }

  private static void collect(BComponent c, List<BDevice> l) {
    for (BComponent k : c.getChildComponents()) {
      if (k instanceof BDevice) l.add((BDevice)k);
      else if (k instanceof BDeviceFolder) collect(k, l);
    }
  }

  public boolean isDisabled() { return !getEnabled() || getStatus().isDisabled(); }

  public boolean isFault() { return getStatus().isFault(); }

  public boolean isDown() { return getStatus().isDown(); }

  /** The last ping or config result: down, or fault; cleared by the next good one. */
  private volatile boolean down;
  private volatile boolean fault;

  public void pingOk() {
    down = fault = false;
    updateStatus(null);
  }

  public void pingFail(String cause) {
    down = true;
    fault = false;
    updateStatus(cause);
  }

  public void configOk() {
    fault = false;
    updateStatus(null);
  }

  public void configFail(String cause) {
    fault = true;
    down = false;
    updateStatus(cause);
  }

  /** Status from the last result and the enabled switch. */
  private void updateStatus(String cause) {
    if (cause != null) setString(faultCause, cause, null);
    else if (!down && !fault) setString(faultCause, "", null);
    setStatus(BStatus.make((getEnabled() ? 0 : BStatus.DISABLED) | (fault ? BStatus.FAULT : 0) | (down ? BStatus.DOWN : 0)));
  }
}
