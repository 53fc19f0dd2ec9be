package com.tridium.niagarad.app;

import com.tridium.niagarad.log.FilteredLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 *  The apps of one type ("sedona" or "r2station"): one per folder of the apps folder, at most
 *  the running limit of them launched at a time.
 */
public class AppRegistry
{
  public AppRegistry(String appType, String appsDirPath, FilteredLog filter)
  {
    this.appType = appType;
    this.appsDirPath = appsDirPath;
    this.filter = filter;
  }

  public String getAppType()
  {
    return appType;
  }

  public String getAppsDirPath()
  {
    return appsDirPath;
  }

  /**
   * True once an app of this registry has been launched in this daemon run.
   */
  public boolean hasAppStarted()
  {
    return appStarted;
  }

  void appStarted()
  {
    appStarted = true;
  }

  /**
   * Makes an app for each folder of the apps folder (names starting with '.' are skipped) and
   * launches those set to autostart, while fewer than maxRunning run; startApp keeps that limit.
   */
  public void loadApps(long maxRunning)
  {
    // Set before any launch, since startApp compares against it.
    this.maxRunning = maxRunning;
    // Only apps found new in this call are autostarted; apps already known are left alone.
    App[] added = rescan();
    for (int i = 0; i < added.length; i++)
      if (added[i].getSetting("isautostart").equals("true"))
        startApp(added[i]);
  }

  /**
   * Makes an app for each folder of the apps folder that has none yet; returns them.
   */
  public synchronized App[] rescan()
  {
    ArrayList added = new ArrayList();
    File[] dirs = new File(appsDirPath).listFiles();
    // listFiles gives null for a missing or unreadable folder, which yields no apps.
    for (int i = 0; dirs != null && i < dirs.length; i++)
    {
      if (!dirs[i].isDirectory() || dirs[i].getName().startsWith(".") || getApp(dirs[i].getName()) != null)
        continue;
      // Any type other than "sedona" makes R2 station apps.
      App app = appType.equals("sedona") ? new SedonaApp(dirs[i].getName(), this, filter)
                                         : new R2StationApp(dirs[i].getName(), this, filter);
      apps.add(app);
      added.add(app);
    }
    return (App[])added.toArray(new App[added.size()]);
  }

  public synchronized App[] getApps()
  {
    return (App[])apps.toArray(new App[apps.size()]);
  }

  /**
   * Returns the app of that name, or null.
   */
  public synchronized App getApp(String name)
  {
    for (int i = 0; i < apps.size(); i++)
      if (((App)apps.get(i)).getAppName().equals(name))
        return (App)apps.get(i);
    return null;
  }

  /**
   * Launches the app unless as many apps as the running limit are starting, running or
   * stopping; returns whether it launched.
   */
  public synchronized boolean startApp(App app)
  {
    int running = 0;
    for (int i = 0; i < apps.size(); i++)
    {
      // Counts starting, running and stopping apps, this one too if it is active.
      if (((App)apps.get(i)).isActive())
        running++;
    }
    // With a limit of 0 nothing launches.
    if (running >= maxRunning)
    {
      filter.message(appType + ": " + app.getAppName() + " not launched, " + running + " of " + maxRunning + " allowed running");
      return false;
    }
    // start can still refuse an app that is not idle or is disabled.
    return app.start();
  }

  /**
   * Removes an app that is not starting, running or stopping, and deletes its folder; returns
   * false, removing nothing, for an app in one of those states.
   */
  public synchronized boolean delete(App app)
  {
    if (app.isActive())
      return false;
    apps.remove(app);
    deleteTree(new File(appsDirPath, app.getAppName()));
    filter.message(appType + ": " + app.getAppName() + " deleted");
    return true;
  }

  private static void deleteTree(File f)
  {
    // A symbolic link is deleted as a link; what it points to is not entered.
    File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
    for (int i = 0; children != null && i < children.length; i++)
      deleteTree(children[i]);
    f.delete();
  }

  /**
   * Stops every app.
   */
  public void stopApps()
  {
    // stop(0) does not restart; each stop waits for its process before the next app.
    for (int i = 0; i < apps.size(); i++)
      ((App)apps.get(i)).stop(0);
  }

  private String appType;
  private String appsDirPath;
  private FilteredLog filter;
  private ArrayList apps = new ArrayList();
  private boolean appStarted;
  private long maxRunning;
}
