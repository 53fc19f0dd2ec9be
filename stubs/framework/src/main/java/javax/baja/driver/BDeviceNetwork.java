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

/** A network of devices, with its status, its enabled switch and its ping monitor. */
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
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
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

  public void pingOk() {
    setString(faultCause, "", null);
    setStatus(BStatus.ok);
  }

  public void pingFail(String cause) {
    setString(faultCause, cause, null);
    setStatus(BStatus.down);
  }

  public void configOk() {
    setString(faultCause, "", null);
    if (getStatus().isFault()) setStatus(BStatus.ok);
  }

  public void configFail(String cause) {
    setString(faultCause, cause, null);
    setStatus(BStatus.fault);
  }
}
