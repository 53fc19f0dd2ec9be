// Stand-in for the host framework's javax.baja.driver.ping.BPingMonitor.
package javax.baja.driver.ping;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;

/**
 * Pings its network and the network's enabled devices (doPing) once the station is at steady
 * state and then every ping frequency, while ping is enabled, on a thread of its own.
 */
public class BPingMonitor extends BComponent {
  static final Log LOG = Log.getLog("driver.ping");

  public static final Property pingEnabled = newProperty(0, true, null);
  public static final Property pingFrequency = newProperty(0, BRelTime.makeMinutes(5), null);
  /**
   * alarmOnFailure and startupAlarmDelay are only stored in this stub and no alarm is ever raised
   * on a failed ping, unlike the framework's ping monitor, which alarms on ping failures when
   * alarmOnFailure is set.
   */
  public static final Property alarmOnFailure = newProperty(0, true, null);
  public static final Property startupAlarmDelay = newProperty(0, BRelTime.makeMinutes(5), null);

  public boolean getPingEnabled() { return getBoolean(pingEnabled); }
  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }
  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }
  public void setPingFrequency(BRelTime v) { set(pingFrequency, v, null); }
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }
  public BRelTime getStartupAlarmDelay() { return (BRelTime)get(startupAlarmDelay); }
  public void setStartupAlarmDelay(BRelTime v) { set(startupAlarmDelay, v, null); }

  private volatile Thread thread;

  public void atSteadyState() throws Exception {
    Thread t = new Thread(this::loop, "ping " + getSlotPath());
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  public void stopped() throws Exception {
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
  }

  private void loop() {
    while (thread == Thread.currentThread()) {
      BDeviceNetwork net = getParent() instanceof BDeviceNetwork ? (BDeviceNetwork)getParent() : null;
      if (getPingEnabled() && net != null && net.getEnabled()) {
        try {
          net.doPing();
          for (BDevice d : net.getDevices()) if (d.getEnabled()) d.doPing();
        } catch (Throwable x) {
          LOG.error("ping failed", x);
        }
      }
      try { Thread.sleep(getPingFrequency().getMillis()); } catch (InterruptedException x) { return; }
    }
  }
}
