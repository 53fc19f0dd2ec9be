// Stand-in for the host framework's javax.baja.log.Log.
package javax.baja.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named log writing to standard error. Trace lines are shown only when the system property
 * "<name>.log" is "trace" (e.g. -DonyxxDriverComm.log=trace).
 */
public final class Log {
  private static final Map<String, Log> LOGS = new ConcurrentHashMap<>();

  private final String name;

  private Log(String name) { this.name = name; }

  public static Log getLog(String name) { return LOGS.computeIfAbsent(name, Log::new); }

  public boolean isTraceOn() { return "trace".equals(System.getProperty(name + ".log")); }

  public void trace(String msg) { if (isTraceOn()) print("TRACE", msg, null); }

  public void trace(String msg, Throwable t) { if (isTraceOn()) print("TRACE", msg, t); }

  public void message(String msg) { print("MESSAGE", msg, null); }

  public void warning(String msg) { print("WARNING", msg, null); }

  public void error(String msg) { print("ERROR", msg, null); }

  public void error(String msg, Throwable t) { print("ERROR", msg, t); }

  private void print(String level, String msg, Throwable t) {
    System.err.println(level + " [" + name + "] " + msg);
    if (t != null) t.printStackTrace();
  }
}
