// Stand-in for the host framework's javax.baja.driver.util.BPollScheduler.
package javax.baja.driver.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.driver.point.BProxyExt;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;

/**
 * Polls its subscribed pollables, each at the rate of its poll frequency, on a thread of its own
 * that runs while the scheduler runs; nothing is polled while poll is disabled, nor a disabled proxy.
 */
public abstract class BPollScheduler extends BComponent {
  static final Log LOG = Log.getLog("driver.poll");

  public static final Property pollEnabled = newProperty(0, true, null);
  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);

  public boolean getPollEnabled() { return getBoolean(pollEnabled); }
  public void setPollEnabled(boolean v) { setBoolean(pollEnabled, v, null); }
  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }
  public void setFastRate(BRelTime v) { set(fastRate, v, null); }
  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }
  public void setNormalRate(BRelTime v) { set(normalRate, v, null); }
  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }
  public void setSlowRate(BRelTime v) { set(slowRate, v, null); }

  /** Each subscribed pollable and when it is due next. */
  private final Map<BIPollable, Long> due = new ConcurrentHashMap<>();
  private volatile Thread thread;

  /** Polls one pollable. */
  protected abstract void poll(BIPollable p) throws Exception;

  public void subscribe(BIPollable p) { due.putIfAbsent(p, 0L); }

  public void unsubscribe(BIPollable p) { due.remove(p); }

  public void started() throws Exception {
    Thread t = new Thread(this::loop, "poll " + getSlotPath());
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
      if (getPollEnabled()) {
        long now = System.currentTimeMillis();
        for (Map.Entry<BIPollable, Long> e : due.entrySet()) {
          BIPollable p = e.getKey();
          if (e.getValue() > now || (p instanceof BProxyExt && !((BProxyExt)p).getEnabled())) continue;
          BPollFrequency f = p.getPollFrequency();
          BRelTime rate = f == BPollFrequency.fast ? getFastRate() : f == BPollFrequency.slow ? getSlowRate() : getNormalRate();
          due.replace(p, now + rate.getMillis());
          try { poll(p); } catch (Throwable x) { LOG.error("poll failed", x); }
        }
      }
      try { Thread.sleep(50); } catch (InterruptedException x) { return; }
    }
  }
}
