// Stand-in for the host framework's javax.baja.job.BJob.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * A job: submit() runs run(cx) on a thread of its own and returns the job's ord. The job ends in
 * success, or failed if run throws, or canceled if it was canceled.
 */
public abstract class BJob extends BComponent {
  private static final AtomicInteger COUNT = new AtomicInteger();

  public static final Property jobState = newProperty(0, BJobState.unknown, null);

  private volatile boolean canceled;
  private Thread thread;
  private List<Runnable> whenDone = new ArrayList<>();

  public abstract void run(Context cx) throws Exception;

  public BOrd submit(Context cx) {
    BOrd ord = BOrd.register("job:" + COUNT.incrementAndGet(), this);
    set(jobState, BJobState.running, null);
    thread = new Thread(() -> {
      BJobState end = BJobState.success;
      try {
        run(cx);
      } catch (Throwable e) {
        Log.getLog("job").error("job failed: " + getType(), e);
        end = BJobState.failed;
      }
      set(jobState, canceled ? BJobState.canceled : end, null);
      List<Runnable> l;
      synchronized (this) {
        l = whenDone;
        whenDone = null;
      }
      for (Runnable r : l) r.run();
    }, "job " + ord);
    thread.setDaemon(true);
    thread.start();
    return ord;
  }

  public void cancel() { canceled = true; }

  public boolean isCanceled() { return canceled; }

  /** Runs r on the job thread when the job has ended (at once if it has). */
  public void whenDone(Runnable r) {
    synchronized (this) {
      if (whenDone != null) {
        whenDone.add(r);
        return;
      }
    }
    r.run();
  }

  /** Waits until the job has ended and its whenDone tasks have run. */
  public void join() throws InterruptedException {
    if (thread != null) thread.join();
  }
}
