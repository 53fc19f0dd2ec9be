package com.tridium.niagarad.app;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.io.OutputBuffer;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.util.KeyedList;

import java.io.OutputStream;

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
    this.appOut = new OutputBuffer(OUTPUT_CAPACITY, filter);

    IPlatformProvider provider = NiagaraDaemon.getPlatformProvider();
    provider.createWatchdog(appName);
    watchdog = provider.checkWatchdog(appName);
    status = (watchdog == null) ? 4 : 0;
  }

  public String getAppName()
  {
    return appName;
  }

  /**
   * Launches an idle app: prepareForLaunch, then launch.
   */
  public boolean start()
  {
    synchronized(this)
    {
      if (status != 0)
        return false;
      status = 1;
    }
    registry.appStarted();
    if (prepareForLaunch() && launch())
    {
      filter.message(getAppType() + ": " + appName + " launched");
      return true;
    }
    filter.error(getAppType() + ": " + appName + " failed to launch");
    if (status == 1)
      status = 0;
    return false;
  }

  /**
   * Stops a launched app's process; with restart 1 the app is then launched again.
   */
  public void stop(int restart)
  {
    synchronized(this)
    {
      if (status != 1 && status != 2)
        return;
      status = 3;
    }
    Process p = hProcess;
    if (p != null)
    {
      p.destroy();
      try { p.waitFor(); } catch (InterruptedException e) { }
    }
    status = 0;
    filter.message(getAppType() + ": " + appName + " stopped");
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
    if (status == 3)
      return;
    filter.message(getAppType() + ": " + appName + " exited with status " + exitStatus);
    status = 0;
    if (isRecoverableError(exitStatus) && allowRestart())
      start();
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

  private static final int OUTPUT_CAPACITY = 64 * 1024;
}
