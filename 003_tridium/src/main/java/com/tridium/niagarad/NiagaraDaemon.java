/*
 * Boots the platform daemon and keeps its state for the rest of the program to reach. start() runs
 * the steps in a fixed order: it loads the platform provider, reads the daemon settings, builds
 * the log and its filters, and asks PlatformInfo what the platform supports. It then loads an app
 * registry for each supported app type and starts a web server with its servlets. The provider,
 * settings, log buffer, filters and last started instance are static and shared by every caller.
 * Each call to start() replaces them. stop() and reboot() act on the registries and web server
 * that this instance holds.
 */
package com.tridium.niagarad;

import com.tridium.crypto.core.io.SecurityInfoProvider;
import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.http.Authenticator;
import com.tridium.niagarad.http.WebServer;
import com.tridium.niagarad.license.LicenseManager;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.log.FilteredLogBundle;
import com.tridium.niagarad.log.LogBuffer;
import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.security.AuthenticationDomain;
import com.tridium.niagarad.security.win32.Win32AuthenticationDomain;
import com.tridium.niagarad.servlet.AppListServlet;
import com.tridium.niagarad.servlet.AppServlet;
import com.tridium.niagarad.servlet.AuthServlet;
import com.tridium.niagarad.servlet.BatchServlet;
import com.tridium.niagarad.servlet.CheckServlet;
import com.tridium.niagarad.servlet.ClearDaemonOutputServlet;
import com.tridium.niagarad.servlet.DdnsServlet;
import com.tridium.niagarad.servlet.DefaultServlet;
import com.tridium.niagarad.servlet.FileServlet;
import com.tridium.niagarad.servlet.FilteredLogServlet;
import com.tridium.niagarad.servlet.GetDaemonOutputServlet;
import com.tridium.niagarad.servlet.JarServlet;
import com.tridium.niagarad.servlet.ModuleInfoServlet;
import com.tridium.niagarad.servlet.PlatformInfoServlet;
import com.tridium.niagarad.servlet.ReportServlet;
import com.tridium.niagarad.servlet.RequestStateServlet;
import com.tridium.niagarad.servlet.ServletServlet;
import com.tridium.niagarad.servlet.StopServlet;
import com.tridium.niagarad.servlet.TcpIpServlet;
import com.tridium.niagarad.servlet.TimeServlet;
import com.tridium.niagarad.servlet.UpdateDaemonServlet;
import com.tridium.niagarad.servlet.qnx.WiFiServlet;
import com.tridium.niagarad.servlet.win32.Win32GroupAdminServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The platform daemon: loads the platform provider named on the command line, reads
 * <baja.home>/daemon/daemon.properties, sets up its log and log filters, the platform info, the
 * apps where the platform has them, and serves HTTP with its servlets.
 */
public class NiagaraDaemon
{
  /**
   * java -Dbaja.home=<dir> com.tridium.niagarad.NiagaraDaemon <platform provider class>
   * Runs until the process is stopped; stopping it stops the web server and its servlets.
   */
  public static void main(String[] args)
  {
    // Both the provider class argument and the baja.home system property are required; if either
    // is missing, the usage line is printed and the process exits with status 1.
    if (args.length < 1 || System.getProperty("baja.home") == null)
    {
      System.err.println("usage: java -Dbaja.home=<dir> com.tridium.niagarad.NiagaraDaemon <platform provider class>");
      System.exit(1);
    }
    final NiagaraDaemon nd;
    try
    {
      nd = start(args[0]);
    }
    catch (Exception e)
    {
      System.err.println("niagarad: cannot start: " + e);
      System.exit(1);
      // System.exit does not return here. This return only satisfies Java's rule that the final
      // local nd is definitely assigned before its use below.
      return;
    }
    System.out.println("niagarad: running, http port " + nd.webServer.getHttpPort());
    // The hook runs when the JVM shuts down, for example on SIGTERM or System.exit. It stops only
    // the web server and leaves the apps to the process teardown.
    Runtime.getRuntime().addShutdownHook(new Thread("Niagarad:Shutdown")
    {
      public void run()
      {
        nd.webServer.stop();
      }
    });
    // A thread joining itself waits for its own end, which never comes, so main blocks until the
    // process is stopped.
    try { Thread.currentThread().join(); } catch (InterruptedException e) { }
  }

  /**
   * Starts the daemon with the platform provider of that class name.
   */
  public static NiagaraDaemon start(String providerClass)
    throws Exception
  {
    String home = System.getProperty("baja.home");
    NiagaraDaemon nd = new NiagaraDaemon();
    // instance is set before any setup step, so getInstance returns this daemon even while start
    // is still running or after a step throws.
    instance = nd;

    // This must come before any registry loads apps, because each App constructor calls
    // getPlatformProvider() to create and check its watchdog.
    loadPlatformProvider(providerClass);

    // settings
    File daemonDir = new File(home, "daemon");
    daemonDir.mkdirs();
    // props is always replaced by a new object; without a daemon.properties file it stays empty,
    // and the web server below is built from it either way.
    props = new Properties();
    File propsFile = new File(daemonDir, "daemon.properties");
    if (propsFile.exists())
    {
      FileInputStream in = new FileInputStream(propsFile);
      try { props.load(in); } finally { in.close(); }
    }

    // log and log filters
    logBuffer = new LogBuffer(LOG_CAPACITY);
    // The filter bundle writes into logBuffer, and its filter settings come from
    // daemon/logfilters.properties.
    filterBundle = new FilteredLogBundle(new File(daemonDir, "logfilters.properties").getPath(), logBuffer);
    filter = filterBundle.get("niagarad");
    filter.message("niagarad: starting, baja.home " + home + ", platform provider " + providerClass);

    // licences and platform
    LicenseManager.getInstance(filter);
    PlatformInfo pi = PlatformInfo.getInstance();
    filter.message("niagarad: platform " + pi.getClass().getName() + ", max running stations " +
                   pi.getMaxRunningStations() + ", max running sedona apps " + pi.getMaxRunningSedonaApps());

    // apps
    if (pi.sedonaSupported())
    {
      // Sedona apps live under <baja.home>/sedona and log through their own "sedona" filter.
      AppRegistry sedona = new AppRegistry("sedona", home + File.separator + "sedona", filterBundle.get("sedona"));
      SedonaUdp.create(sedona).start();
      // Each registry is added to the list only after its apps are loaded. getRegistry therefore
      // returns null for a type the platform does not support.
      sedona.loadApps(pi.getMaxRunningSedonaApps());
      nd.registries.add(sedona);
    }
    if (pi.niagaraR2Supported())
    {
      // Unlike sedona, the R2 stations folder is a fixed absolute path that does not depend on
      // baja.home.
      AppRegistry stations = new AppRegistry("r2station", R2_STATIONS_DIR, filterBundle.get("r2station"));
      stations.loadApps(pi.getMaxRunningStations());
      nd.registries.add(stations);
    }

    // web server
    String os = System.getProperty("os.name").toLowerCase();
    // On Windows, logins are checked by the Win32 domain; every other OS uses a plain
    // AuthenticationDomain.
    AuthenticationDomain domain = os.startsWith("win") ? Win32AuthenticationDomain.make(null, false, null, null)
                                                       : new AuthenticationDomain();
    WebServer ws = new WebServer(props, filterBundle.get("webServer"), new Authenticator(domain));
    ws.addServlet(new GetDaemonOutputServlet());
    ws.addServlet(new DdnsServlet());
    ws.addServlet(new ServletServlet());
    ws.addServlet(new CheckServlet());
    ws.addServlet(new DefaultServlet());
    ws.addServlet(new FilteredLogServlet());
    ws.addServlet(new AuthServlet());
    ws.addServlet(new ClearDaemonOutputServlet());
    ws.addServlet(new StopServlet());
    ws.addServlet(new PlatformInfoServlet());
    ws.addServlet(new TimeServlet());
    ws.addServlet(new TcpIpServlet());
    ws.addServlet(new UpdateDaemonServlet());
    ws.addServlet(new AppServlet("station"));
    ws.addServlet(new AppServlet("sedona"));
    ws.addServlet(new AppServlet("r2station"));
    ws.addServlet(new AppListServlet());
    ws.addServlet(new RequestStateServlet());
    ws.addServlet(new ReportServlet());
    ws.addServlet(new FileServlet());
    ws.addServlet(new JarServlet());
    ws.addServlet(new ModuleInfoServlet());
    ws.addServlet(new BatchServlet());
    // os holds the lower-cased os.name. The WiFi servlet is added only on QNX and group admin only
    // on Windows.
    if (os.startsWith("qnx"))
      ws.addServlet(new WiFiServlet());
    if (os.startsWith("win"))
      ws.addServlet(new Win32GroupAdminServlet());
    // webServer is set before the server starts, so stop and reboot can reach it once start
    // returns.
    nd.webServer = ws;
    ws.start();
    filter.message("niagarad: started");
    return nd;
  }

  /**
   * Loads the platform provider of that class name, which getPlatformProvider() then returns.
   */
  public static void loadPlatformProvider(String providerClass)
    throws Exception
  {
    // The native provider is matched by exact class name, and its static load() must succeed
    // before an instance is made.
    if (providerClass.equals(NativePlatformProvider.class.getName()))
    {
      if (!NativePlatformProvider.load())
        throw new Exception("cannot load the native library of " + providerClass);
      provider = new NativePlatformProvider();
    }
    else
    {
      // Any other class needs a public no-argument constructor. A class that does not implement
      // IPlatformProvider fails with a ClassCastException at the cast below.
      Object p = Class.forName(providerClass).getDeclaredConstructor().newInstance();
      if (p instanceof JavaPlatformProvider && !((JavaPlatformProvider)p).load())
        throw new Exception("cannot load " + providerClass);
      provider = (IPlatformProvider)p;
    }
  }

  public static NiagaraDaemon getInstance()
  {
    return instance;
  }

  public static IPlatformProvider getPlatformProvider()
  {
    return provider;
  }

  public static LogBuffer getLogBuffer()
  {
    return logBuffer;
  }

  /**
   * Returns the daemon's own log filter ("niagarad").
   */
  public static FilteredLog getFilter()
  {
    return filter;
  }

  /**
   * Returns the app registry of that type ("sedona", "r2station"), or null when the daemon has none.
   */
  public AppRegistry getRegistry(String appType)
  {
    // This is a linear search on getAppType; the first registry of that type wins, and there is at
    // most one per type.
    for (int i = 0; i < registries.size(); i++)
      if (((AppRegistry)registries.get(i)).getAppType().equals(appType))
        return (AppRegistry)registries.get(i);
    return null;
  }

  public AppRegistry[] getRegistries()
  {
    // Returns a new array, so callers can walk it while the list changes.
    return (AppRegistry[])registries.toArray(new AppRegistry[registries.size()]);
  }

  /**
   * Saves props to <baja.home>/daemon/daemon.properties.
   */
  public static synchronized void saveProps()
    throws IOException
  {
    // Writes over the file in the daemon folder that start created, using the props that start
    // loaded. Being synchronized keeps two saves from writing at once.
    FileOutputStream out = new FileOutputStream(new File(new File(System.getProperty("baja.home"), "daemon"), "daemon.properties"));
    try { props.store(out, null); } finally { out.close(); }
  }

  /**
   * Returns what the crypto module needs to find the daemon's key store (under baja.home).
   */
  public static SecurityInfoProvider getSecurityInfoProvider()
  {
    // A new provider is built on each call and rooted at baja.home.
    return new SecurityInfoProvider(new File(System.getProperty("baja.home")));
  }

  /**
   * Stops the apps, then the web server with its servlets and listeners.
   */
  public void stop()
  {
    // Apps stop first. AppRegistry.stopApps calls stop(0) on each app, which waits for its process
    // to exit and does not relaunch it; only then does the web server go down.
    filter.message("niagarad: stopping");
    for (int i = 0; i < registries.size(); i++)
      ((AppRegistry)registries.get(i)).stopApps();
    webServer.stop();
  }

  /**
   * Reboots the host; when stopFirst is true the apps and the web server are stopped first.
   */
  public void reboot(boolean stopFirst)
  {
    filter.message("niagarad: rebooting");
    // With stopFirst false, the host reboots while apps and the web server still run.
    if (stopFirst)
    {
      for (int i = 0; i < registries.size(); i++)
        ((AppRegistry)registries.get(i)).stopApps();
      webServer.stop();
    }
    // The reboot itself is left to the platform provider loaded at start.
    provider.reboot();
  }

  public WebServer webServer;
  public static Properties props;
  public static FilteredLogBundle filterBundle;

  /**
   * Holds the AppRegistry objects in the order start adds them (sedona, then r2station).
   */
  private ArrayList registries = new ArrayList();
  private static NiagaraDaemon instance;
  private static IPlatformProvider provider;
  private static LogBuffer logBuffer;
  private static FilteredLog filter;

  /**
   * 256 × 1024 = 262144, the capacity passed to the daemon's LogBuffer.
   */
  private static final int LOG_CAPACITY = 256 * 1024;
  // where the R2 station VM keeps its stations (R2StationApp launches from /ffs0/niagara/niagaraR2)
  private static final String R2_STATIONS_DIR = "/ffs0/niagara/niagaraR2/stations";
}
