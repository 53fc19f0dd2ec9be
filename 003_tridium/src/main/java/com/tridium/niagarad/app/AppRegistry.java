package com.tridium.niagarad.app;

import com.tridium.niagarad.log.FilteredLog;

import java.io.File;
import java.util.ArrayList;

/**
 *  The apps of one type ("sedona" or "r2station"): one per folder of the apps folder.
 */
public class AppRegistry
{
  public AppRegistry(String appType, String appsDirPath, FilteredLog filter)
  {
    this.appType = appType;
    this.appsDirPath = appsDirPath;
    this.filter = filter;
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
   * launches the first maxRunning of them.
   */
  public void loadApps(long maxRunning)
  {
    File[] dirs = new File(appsDirPath).listFiles();
    for (int i = 0; dirs != null && i < dirs.length; i++)
    {
      if (!dirs[i].isDirectory() || dirs[i].getName().startsWith("."))
        continue;
      App app = appType.equals("sedona") ? (App)new SedonaApp(dirs[i].getName(), this, filter)
                                         : (App)new R2StationApp(dirs[i].getName(), this, filter);
      apps.add(app);
      if (apps.size() <= maxRunning)
        app.start();
    }
  }

  /**
   * Stops every app.
   */
  public void stopApps()
  {
    for (int i = 0; i < apps.size(); i++)
      ((App)apps.get(i)).stop(0);
  }

  private String appType;
  private String appsDirPath;
  private FilteredLog filter;
  private ArrayList apps = new ArrayList();
  private boolean appStarted;
}
