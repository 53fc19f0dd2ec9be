package com.tridium.niagarad.app;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.io.OutputBuffer;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.util.KeyedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  An application the daemon runs, such as a station.
 *  Status: 0 idle, 1 starting, 2 running, 3 stopping, 4 cannot run,
 *  6 not allowed to restart.
 */
public abstract class App
{

  //////////////////////////////////////////////////////////////////
  //
  // Construction
  //
  //////////////////////////////////////////////////////////////////

  /**
   * Creates the app's watchdog, named after the app; without one the app cannot run (status 4).
   */
  public App(String appName, AppRegistry registry, FilteredLog filter)
  {
    this.appName = appName;
    this.registry = registry;
    this.filter = filter;
    // Defaults; only these keys can ever be set, since set skips keys that settings does not hold.
    settings.setProperty("isautostart", "true");
    settings.setProperty("isautorestart", "true");
    settings.setProperty("isdisabled", "false");
    settings.setProperty("logbuffersize", String.valueOf(OUTPUT_CAPACITY));
    settings.setProperty("logbufferfilesize", "0");
    // Saved values overlay the defaults; a bad value in the file leaves every default in place.
    File saved = getSettingsFile();
    if (saved.exists())
    {
      KeyedList values = new KeyedList();
      Properties p = new Properties();
      try
      {
        FileInputStream in = new FileInputStream(saved);
        try { p.load(in); } finally { in.close(); }
        for (Enumeration e = p.propertyNames(); e.hasMoreElements(); )
        {
          String key = (String)e.nextElement();
          values.add(key, p.getProperty(key));
        }
      }
      catch (IOException e)
      {
        filter.error(appName + ": cannot read " + saved + ": " + e);
      }
      if (!set(values))
        filter.error(appName + ": bad settings in " + saved);
    }
    // The buffer size is read once here, so a later logbuffersize update takes effect only when
    // the app is next made.
    this.appOut = new OutputBuffer(Integer.parseInt(settings.getProperty("logbuffersize")), filter);

    IPlatformProvider provider = NiagaraDaemon.getPlatformProvider();
    provider.createWatchdog(appName);
    watchdog = provider.checkWatchdog(appName);
    // Without a watchdog the status stays 4 and start always refuses.
    status = (watchdog == null) ? 4 : 0;
  }

  public String getAppName()
  {
    return appName;
  }

  /**
   * Launches an idle app that is not disabled: prepareForLaunch, then launch.
   */
  public boolean start()
  {
    synchronized(this)
    {
      // Checked and set under the lock, so two callers cannot both launch the app.
      if (status != 0 || getSetting("isdisabled").equals("true"))
        return false;
      status = 1;
    }
    // Marked even when the launch below fails.
    registry.appStarted();
    if (prepareForLaunch() && launch())
    {
      filter.message(getAppType() + ": " + appName + " launched");
      appOut.printf((getAppType() + ": " + appName + " launched").getBytes());
      return true;
    }
    filter.error(getAppType() + ": " + appName + " failed to launch");
    appOut.printf((getAppType() + ": " + appName + " failed to launch").getBytes());
    // Reset only if still starting; launch may already have moved the status on.
    if (status == 1)
      status = 0;
    return false;
  }

  /**
   * Stops a launched app's process; with restart 1 the app is then launched again.
   */
  public void stop(int restart)
  {
    stop(restart, false);
  }

  /**
   * Stops as stop(restart) does; with force (kill) the process is killed at once, also while a
   * stop waits for it.
   */
  public void stop(int restart, boolean force)
  {
    synchronized(this)
    {
      // Only a starting or running app stops; a stopping one only with force, so a kill can end a
      // stop that is waiting.
      if (status != 1 && status != 2 && !(force && status == 3))
        return;
      status = 3;
    }
    // Read once, because the pipe thread clears hProcess when the process exits.
    Process p = hProcess;
    if (p != null)
    {
      if (force)
        p.destroyForcibly();
      else
        p.destroy();
      try { p.waitFor(); } catch (InterruptedException e) { }
    }
    status = 0;
    filter.message(getAppType() + ": " + appName + " stopped");
    // Goes through start, not the registry's startApp, so the running limit is not counted.
    if (restart == 1)
      start();
  }

  /**
   * Records that the app runs, with what it reported (ports and the like; may be null).
   */
  public void notifyRunning(KeyedList info)
  {
    status = 2;
    StringBuffer sb = new StringBuffer(getAppType()).append(": ").append(appName).append(" running");
    for (int i = 0; info != null && i < info.size(); i++)
      sb.append(' ').append(info.getKey(i)).append('=').append(info.get(info.getKey(i), ""));
    filter.message(sb.toString());
  }

  /**
   * Called by the pipe thread when the process has exited: a recoverable exit of an app that
   * may restart launches it again.
   */
  void processExited(int exitStatus)
  {
    hProcess = null;
    // An exit during a stop is left to stop, so it does not trigger an automatic restart.
    if (status == 3)
      return;
    filter.message(getAppType() + ": " + appName + " exited with status " + exitStatus);
    status = 0;
    if (getSetting("isautorestart").equals("true") && isRecoverableError(exitStatus) && allowRestart())
      start();
  }

  public int getStatus()
  {
    return status;
  }

  /**
   * True while the app is starting, running or stopping.
   */
  public boolean isActive()
  {
    return status == 1 || status == 2 || status == 3;
  }

  /**
   * Returns the buffer holding the app's output (and the daemon's launch messages for it).
   */
  public OutputBuffer getOutput()
  {
    return appOut;
  }

  /**
   * Returns a setting: isautostart, isautorestart, isdisabled ("true" or "false"), logbuffersize
   * (bytes of the output buffer, used when the app is next made) or logbufferfilesize (kept and
   * listed; the daemon writes no output file).
   */
  public String getSetting(String key)
  {
    return settings.getProperty(key);
  }

  /**
   * True while settings changed by update are not saved.
   */
  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Sets the settings among values (others are ignored); with save they are written to
   * <apps dir>/<app>/app.properties, else the app is dirty.  Returns false, changing nothing,
   * when a value is bad: a flag not true or false, a size not a number (logbuffersize at least 1).
   */
  public synchronized boolean update(KeyedList values, boolean save)
    throws IOException
  {
    if (!set(values))
      return false;
    // Only a saving update clears dirty.
    dirty = !save;
    if (save)
    {
      FileOutputStream out = new FileOutputStream(getSettingsFile());
      try { settings.store(out, null); } finally { out.close(); }
    }
    return true;
  }

  private boolean set(KeyedList values)
  {
    // Works on a copy, so a bad value anywhere leaves settings unchanged.
    Properties next = (Properties)settings.clone();
    for (int i = 0; i < values.size(); i++)
    {
      String key = values.getKey(i);
      String value = values.get(key, "");
      if (!settings.containsKey(key))
        continue;
      // Keys starting with "is" take only "true" or "false".
      if (key.startsWith("is") && !value.equals("true") && !value.equals("false"))
        return false;
      if (key.startsWith("log"))
      {
        try
        {
          // logbuffersize must be at least 1 and logbufferfilesize at least 0, e.g. "0" fails the
          // first and passes the second; a non-number or a value beyond int range fails both.
          if (Integer.parseInt(value) < (key.equals("logbuffersize") ? 1 : 0))
            return false;
        }
        catch (NumberFormatException e)
        {
          return false;
        }
      }
      next.setProperty(key, value);
    }
    settings = next;
    return true;
  }

  private File getSettingsFile()
  {
    return new File(new File(registry.getAppsDirPath(), appName), "app.properties");
  }

  public abstract String getAppType();

  public abstract void sendMessage(String msg);

  public abstract boolean isAcceptingMessages();

  protected abstract boolean prepareForLaunch();

  protected abstract boolean launch();

  protected abstract boolean allowRestart();

  protected abstract boolean isRecoverableError(int aStatus);

  public abstract void generateStackDump();

  protected volatile int status;
  protected String appName;
  protected AppRegistry registry;
  protected FilteredLog filter;
  protected OutputBuffer appOut;
  protected WatchdogShmem watchdog;
  protected Process hProcess;
  protected OutputStream hStdInput;
  protected Thread pipeThread;
  private Properties settings = new Properties();
  private boolean dirty;

  /**
   * 64 * 1024 = 65536 bytes.
   */
  private static final int OUTPUT_CAPACITY = 64 * 1024;
}
