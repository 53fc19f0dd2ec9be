/*
 * Runs an R2 station as a separate JVM process on QNX hosts. launch first checks for the watchdog
 * and /jre/bin/java. It then builds a java command line that either points the VM at the
 * vm.options file or passes heap, code-cache and perm sizes derived from physical memory and
 * capped by a license-based limit. The process starts in the niagaraR2 rel directory, with its
 * merged output piped into appOut. A monitor thread then polls /tmp for files the station writes,
 * gathers the database format and HTTP port into a KeyedList and passes it to notifyRunning.
 */
package com.tridium.niagarad.app;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.license.LicenseManager;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.log.MessageBundle;
import com.tridium.niagarad.log.NullLog;
import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

/**
 *  Models an R2 station application.
 */
public class R2StationApp extends App
{

  //////////////////////////////////////////////////////////////////
  //
  // Construction
  //
  //////////////////////////////////////////////////////////////////

  public R2StationApp(String appName, AppRegistry registry, FilteredLog filter)
  {
    super(appName, registry, filter);

    // A status of 4 set by the App constructor is kept as is, so the branches below never
    // overwrite it.
    if (status == 4)
    {
      return;
    }

    // Once the registry has already started apps, a new station gets status 6 unless restarts are
    // allowed; otherwise it begins at 0.
    if (registry.hasAppStarted() && !allowRestart())
    {
      status = 6;
    }
    else
    {
      status = 0;
    }
  }


  //////////////////////////////////////////////////////////////////
  //
  // Support Methods
  //
  //////////////////////////////////////////////////////////////////

  public String getAppType()
  {
    return "r2station";
  }

  /**
   * Never forwards msg; each call only logs a localized error through the filter, which matches
   * isAcceptingMessages returning false.
   */
  public void sendMessage(String msg)
  {
    StringBuffer message = new StringBuffer();

    message.append("r2station: attempted to send a message to r2 station ");
    message.append(appName).append(", which is not accepting messages");

    MessageBundle messageBundle = new MessageBundle("platform",
      "Station.notAcceptingMessages",
      appName,
      message.toString());

    filter.error(messageBundle);
  }

  public boolean isAcceptingMessages()
  {
    return false;
  }

  protected boolean prepareForLaunch()
  {
    return true;
  }

  /**
   * On any host whose os.name does not start with qnx (ignoring case), this returns false without
   * logging. On QNX it fails with status 4 when the watchdog is null or /jre/bin/java is missing.
   * It returns false without changing status when the process cannot start. Otherwise it sets
   * status 1, starts the monitor thread and returns true.
   */
  protected boolean launch()
  {
    if (!(System.getProperty("os.name").toLowerCase().startsWith("qnx")))
    {
      return false;
    }

    // Clears appOut before this attempt writes its own messages to it.
    appOut.clear();

    StringBuffer message = new StringBuffer();

    message.append("station: station ");
    message.append(appName).append(" starting");
    filter.message(message.toString());

    if (watchdog == null)
    {
      message = new StringBuffer();

      message.append("Station watchdog unavailable, station ");
      message.append(appName).append(" cannot run");
      appOut.printf(message.toString().getBytes());

      StringBuffer filterMessage = new StringBuffer();

      filterMessage.append("station: error starting station ");
      filterMessage.append(appName).append(", watchdog is unavailable");
      filter.error(filterMessage.toString());

      status = 4;

      return false;
    }

    boolean found = false;

    File jreCheck = new File("/jre/bin/java");

    found = jreCheck.exists();

    if (found == false)
    {
      message = new StringBuffer();

      message.append("Error locating VM, r2 station ").append(appName);
      message.append(" cannot run");
      appOut.printf(message.toString().getBytes());

      StringBuffer filterMessage = new StringBuffer();

      filterMessage.append("r2station: error starting r2 station ");
      filterMessage.append(appName).append(", could not find (");
      filterMessage.append("/jre/bin/java").append(")");
      filter.error(filterMessage.toString());

      status = 4;

      return false;
    }

    StringBuffer command = new StringBuffer();

    String stationPathName = null;

    try
    {
      // The canonical path resolves links; if that fails, the absolute path is used, so baja.home
      // is set either way.
      stationPathName = new File("/ffs0/niagara/niagaraR2").getCanonicalPath();
    }
    catch (IOException ioe)
    {
      stationPathName = new File("/ffs0/niagara/niagaraR2").getAbsolutePath();
    }

    String bajaHome = "-Dbaja.home=" + stationPathName;

    StringBuffer classPathBuilder = new StringBuffer();

    // The two NRE jars come first, each followed by a colon, so the string always ends in a colon,
    // which is trimmed below.
    classPathBuilder.append("/ffs0/niagara/niagaraR2/rel/nre/lib/nre.jar").append(":");
    classPathBuilder.append("/ffs0/niagara/niagaraR2/rel/nre/lib/comm.jar").append(":");

    File jreExtDir = new File("/jre/lib/ext");
    File[] jreExtFiles = jreExtDir.listFiles();

    // Every entry of /jre/lib/ext, file or directory, is appended in listing order.
    for (int i = 0; i < jreExtFiles.length; ++i)
    {
      classPathBuilder.append("/jre/lib/ext/");
      classPathBuilder.append(jreExtFiles[i].getName());
      classPathBuilder.append(":");
    }

    String tmpClassPath = classPathBuilder.toString();
    // Drops the trailing colon, e.g. "a.jar:b.jar:" becomes "a.jar:b.jar".
    String classPath = tmpClassPath.substring(0, tmpClassPath.length() - 1);
    int jvmVersion = 0;

    String mx = "";
    String mn = "";
    String nsz = "";
    String mps = "";
    String mpx = "";
    String crs = "";
    String crz = "";
    String permx = "";
    String perms = "";
    String noverify = "";
    String verbose = "";
    String nojit = "";

    File optionsFile = new File("/ffs0/niagara/niagaraR2/rel/nre/lib/vm.options");

    // When vm.options exists, the VM reads its options through -Xoptionsfile and all the computed
    // size flags below stay empty; otherwise they are derived here.
    if (optionsFile.exists())
    {
      jvmVersion = 1;
    }
    else
    {
      VmArgsStruct vmArgs = new VmArgsStruct();

      calcMxMn(vmArgs);

      // Fixed perm sizes of 20 MB and code cache sizes of 4 MB are set after calcMxMn, which sets
      // only heapMax and newSpace.
      vmArgs.permMin = 20;
      vmArgs.permMax = 20;
      vmArgs.codeMin = 4;
      vmArgs.codeMax = 4;

      //--look for overrides in the vm.options file
      readR2VmArgs(vmArgs);

      // Caps the memory-based heap by the hardware license limit. For example, an NPM6 host with
      // 256 MB of RAM gets 96 from calcMxMn, lowered to 48 without the maxHeap feature, giving
      // -Xmx48M -Xms48M.
      int licenseHeap = getMaxLicensedHeap();

      if (vmArgs.heapMax > licenseHeap)
      {
        vmArgs.heapMax = licenseHeap;
      }

      mx = "-Xmx" + vmArgs.heapMax + "M";
      // The initial heap equals the maximum, so the station VM starts with its full heap.
      mn = "-Xms" + vmArgs.heapMax + "M";
      // newSpace is -1 on hosts with 64 MB or less, so -Xmn is left out there.
      if (vmArgs.newSpace > 0)
      {
        nsz = "-Xmn" + vmArgs.newSpace + "M";
      }
      mps = "-Dplatform.maxHeap=" + vmArgs.heapMax + "M";
      mpx = "-Dplatform.maxPermGen=" + vmArgs.permMax + "M";
      noverify = "-noverify";
      crz = "-XX:ReservedCodeCacheSize=" + vmArgs.codeMax + "M";
      crs = "-XX:InitialCodeCacheSize=" + vmArgs.codeMin + "M";
      permx = "-XX:MaxPermSize=" + vmArgs.permMax + "M";
      perms = "-XX:PermSize=" + vmArgs.permMin + "M";
      nojit = vmArgs.nojitOpt;
      verbose = vmArgs.verboseOpt;
    }

    command.append("/jre/bin/java").append(" ");
    command.append("-cp " + classPath + " ");

    if (jvmVersion == 1)
    {
      command.append("-Xoptionsfile=/ffs0/niagara/niagaraR2/rel/nre/lib/vm.options").append(" ");
    }
    else
    {
      // Empty options are skipped so that no blank argument ends up in the split command.
      if (noverify.length() != 0)
      {
        command.append(noverify + " ");
      }
      if (verbose.length() != 0)
      {
        command.append(verbose + " ");
      }
      if (nojit.length() != 0)
      {
        command.append(nojit + " ");
      }
      if (mx.length() != 0)
      {
        command.append(mx + " ");
      }
      if (nsz.length() != 0)
      {
        command.append(nsz + " ");
      }
      if (mn.length() != 0)
      {
        command.append(mn + " ");
      }
      if (mps.length() != 0)
      {
        command.append(mps + " ");
      }
      if (mpx.length() != 0)
      {
        command.append(mpx + " ");
      }
      if (crz.length() != 0)
      {
        command.append(crz + " ");
      }
      if (crs.length() != 0)
      {
        command.append(crs + " ");
      }
      if (permx.length() != 0)
      {
        command.append(permx + " ");
      }
      if (perms.length() != 0)
      {
        command.append(perms + " ");
      }

      // pass niagaraR2* system properties on to the station VM
      Enumeration keys = System.getProperties().keys();
      String key = null;
      String value = null;

      while (keys.hasMoreElements())
      {
        key = (String)keys.nextElement();

        if (key.startsWith("niagaraR2"))
        {
          value = System.getProperty(key);

          command.append("-D" + key.replace('_','.') + "=" + value + " ");
        }
      }
    }

    // The fixed tail runs tridium.nre.Nre with the QNX platform class, StationMain, the station
    // name and /sns as arguments.
    command.append(bajaHome + " ");
    command.append("tridium.nre.Nre").append(" ");
    command.append("tridium.nre.qnx.QnxPlatform").append(" ");
    command.append("tridium.tools.StationMain").append(" ");
    command.append(appName + " ");
    command.append("/sns");

    String commandLine = command.toString();
    // The command is one space-joined string split back into the argument array on spaces, so each
    // piece appended above ends with exactly one space.
    String[] cmdarray = TextUtil.split(commandLine, ' ');

    ProcessBuilder pb = new ProcessBuilder(cmdarray);

    pb.directory(new File("/ffs0/niagara/niagaraR2/rel"));
    // stderr is merged into stdout so that the pipe thread alone copies all station output.
    pb.redirectErrorStream(true);

    try
    {
      hProcess = pb.start();

      //Stream to the stdin of the R2 station process.
      hStdInput = hProcess.getOutputStream();

      // The pipe thread copies the process output into appOut's write handle.
      pipeThread = new ApplicationPipeThread(
                       this,
                       hProcess.getInputStream(),
                       appOut.getWriteHandle());

      pipeThread.start();
    }
    catch (IOException e)
    {
      StringBuffer outputMessage = new StringBuffer();

      outputMessage.append("Error creating r2 station process, ");
      outputMessage.append("r2 station ").append(appName);
      outputMessage.append(" unable to create r2 station process: ");
      outputMessage.append(e.getMessage());
      appOut.printf(outputMessage.toString().getBytes());

      StringBuffer filterString = new StringBuffer();

      filterString.append("station: error r2 starting station ");
      filterString.append(appName).append(", unable to create r2 station process: ");
      // The filter message takes its detail from the platform provider's last error, while appOut
      // gets the IOException text.
      filterString.append(NiagaraDaemon.getPlatformProvider().getLastErrorMessage());
      filter.error(filterString.toString());

      return false;
    }

    status = 1;

    // Status becomes 1 only after the process and pipe thread have started; the monitor thread
    // then waits for the station's /tmp files.
    new R2StationMonitorThread(this).start();

    return true;
  }

  /**
   * Reads allowStationRestart from the daemon properties, falling back to the platform default;
   * any value other than true (ignoring case) yields false.
   */
  protected boolean allowRestart()
  {
    return Boolean.valueOf(NiagaraDaemon.props.getProperty("allowStationRestart",
      String.valueOf(PlatformInfo.getInstance().allowStationRestartDefault()))).booleanValue();
  }

  protected boolean isRecoverableError(int aStatus)
  {
    return false;
  }

  public void generateStackDump()
  {
  }

  /**
   * Returns the heap cap in MB. NPM2, NPM6 and JVLN hosts get 16, 48 or 192 unless the license has
   * the maxHeap feature; with it they get 1024, as every other model does. Model names are
   * compared ignoring case.
   */
  private int getMaxLicensedHeap()
  {
    String hardware = NiagaraDaemon.getPlatformProvider().getHostModel();

    if (hardware.equalsIgnoreCase("NPM2"))
    {
      if (LicenseManager.getInstance(NullLog.getInstance()).checkFeature("Tridium", "maxHeap") != null)
      {
        return 1024;
      }
      else
      {
        return 16;
      }
    }
    else if (hardware.equalsIgnoreCase("NPM6"))
    {
      if (LicenseManager.getInstance(NullLog.getInstance()).checkFeature("Tridium", "maxHeap") != null)
      {
        return 1024;
      }
      else
      {
        return 48;
      }
    }
    else if (hardware.equalsIgnoreCase("JVLN"))
    {
      if (LicenseManager.getInstance(NullLog.getInstance()).checkFeature("Tridium", "maxHeap") != null)
      {
        return 1024;
      }
      else
      {
        return 192;
      }
    }
    else
    {
      return 1024;
    }

  }

  /**
   * Runs once per successful launch, waiting on /tmp files rather than on the process, and only
   * finishes after both files appear.
   */
  private static class R2StationMonitorThread
    extends Thread
  {
    /**
     * Create a new monitor thread that waits for the given
     * R2 station to report that it is running.
     */
    public R2StationMonitorThread(R2StationApp app)
    {
      super("niagarad:R2StationMonitor");

      appToWatch = app;
    }

    public void run()
    {
      StringBuffer runningStateFileName = new StringBuffer();

      runningStateFileName.append("/tmp/station_");
      runningStateFileName.append(appToWatch.getAppName());
      runningStateFileName.append("_running");

      StringBuffer dbFormatFileName = new StringBuffer();

      dbFormatFileName.append("/tmp/station_");
      dbFormatFileName.append(appToWatch.getAppName());
      dbFormatFileName.append("_dbFormat");

      String runningFileLoc = runningStateFileName.toString();
      String dbFormatLoc = dbFormatFileName.toString();

      BufferedReader dbFormatReader = null;
      BufferedReader stateReader = null;
      String nextLine = null;
      File aFile = null;
      KeyedList list = new KeyedList();

      // Polls every 5 s for /tmp/station_<name>_dbFormat; its first line becomes dbtype, or n/a
      // when the file is empty or unreadable.
      aFile = new File(dbFormatLoc);

      while (true)
      {
        if (aFile.exists())
        {
          try
          {
            dbFormatReader = new BufferedReader(new FileReader(aFile));
            nextLine = dbFormatReader.readLine();

            if (nextLine != null)
            {
              list.add("dbtype", nextLine);
            }
            else
            {
              list.add("dbtype", "n/a");
            }
          }
          catch (IOException ioe)
          {
            list.add("dbtype", "n/a");
          }
          finally
          {
            try { dbFormatReader.close(); } catch (Exception e) { }
          }
          break;
        }

        try { Thread.sleep(5 * 1000); } catch (InterruptedException ie) { }
      }

      // Only after dbFormat has been read does it poll for /tmp/station_<name>_running, whose
      // first line becomes httpport, or -1 when the file is empty or unreadable.
      aFile = new File(runningFileLoc);

      while (true)
      {
        if (aFile.exists())
        {
          try
          {
            stateReader = new BufferedReader(new FileReader(aFile));
            nextLine = stateReader.readLine();

            if (nextLine != null)
            {
              list.add("httpport", nextLine);
            }
            else
            {
              list.add("httpport", "-1");
            }
          }
          catch (IOException ioe)
          {
            list.add("httpport", "-1");
          }
          finally
          {
            try { stateReader.close(); } catch (Exception e) { }
          }
          break;
        }

        try { Thread.sleep(5 * 1000); } catch (InterruptedException ie) { }
      }

      // notifyRunning receives both keys in one list, dbtype first, then httpport.
      appToWatch.notifyRunning(list);
    }

    R2StationApp appToWatch = null;
  }

  /**
   * Chooses the default heap and new-space sizes in MB from physical memory. For example, 200 MB
   * of RAM falls in the 256 band, giving heapMax 96 and newSpace 2; at 64 MB or less, newSpace is
   * -1.
   */
  private void calcMxMn(VmArgsStruct vmArgs)
  {
    long bytes = NiagaraDaemon.getPlatformProvider().getTotalPhysicalMemoryBytes();
    long MB = bytes / (1024 * 1024);

    if (MB <= 64)
    {
      vmArgs.newSpace = -1;
      vmArgs.heapMax = 14;
    }
    else if (MB <= 128)
    {
      vmArgs.newSpace = 2;
      vmArgs.heapMax = 48;
    }
    else if (MB <= 256)
    {
      vmArgs.newSpace = 2;
      vmArgs.heapMax = 96;
    }
    else if (MB <= 512)
    {
      vmArgs.newSpace = 2;
      vmArgs.heapMax = 192;
    }
    else
    {
      vmArgs.newSpace = 2;
      vmArgs.heapMax = 384;
    }
  }

  /**
   * Read VM args from the vm.options file.
   */
  private void readR2VmArgs(VmArgsStruct vmArgs)
  {
    // read vm.options - if not found keep the defaults
    File file = new File("/ffs0/niagara/niagaraR2/rel/nre/lib/vm.options");

    BufferedReader reader = null;

    if (file.exists())
    {
      try
      {
        reader = new BufferedReader(new FileReader(file));
        // Only the first line is parsed; options on later lines have no effect.
        String nextLine = reader.readLine();

        if (nextLine != null)
        {
          String[] optionArray = TextUtil.split(nextLine, ' ');

          // Each space-separated token is matched by substring and the text after the prefix is
          // parsed as MB, e.g. -XX:MaxPermSize=32 sets permMax to 32.
          for (int i = 0; i < optionArray.length; i++)
          {
            if (optionArray[i].indexOf("-Xmx=") != -1)
            {
              vmArgs.heapMax = Integer.valueOf(optionArray[i].substring(5)).intValue();
            }
            else if (optionArray[i].indexOf("-XX:MaxPermSize=") != -1)
            {
              vmArgs.permMax = Integer.valueOf(optionArray[i].substring(16)).intValue();
            }
            else if (optionArray[i].indexOf("-XX:PermSize=") != -1)
            {
              vmArgs.permMin = Integer.valueOf(optionArray[i].substring(13)).intValue();
            }
            else if (optionArray[i].indexOf("-XX:ReservedCodeCacheSize=") != -1)
            {
              vmArgs.codeMax = Integer.valueOf(optionArray[i].substring(26)).intValue();
            }
            else if (optionArray[i].indexOf("-XX:InitialCodeCacheSize=") != -1)
            {
              vmArgs.codeMin = Integer.valueOf(optionArray[i].substring(25)).intValue();
            }
            else if (optionArray[i].indexOf("-verbose:") != -1)
            {
              vmArgs.verboseOpt = optionArray[i];
            }
            else if (optionArray[i].indexOf("-verbose:") != -1)
            {
              vmArgs.nojitOpt = optionArray[i];
            }
          }
        }
      }
      catch (IOException ioErr)
      {
      }
      finally
      {
        try { reader.close(); } catch (Exception e) { }
      }
    }
  }

  /**
   * Mutable holder that the launch path fills in steps: calcMxMn, then the fixed perm and code
   * sizes, then readR2VmArgs. Sizes are in MB, and an empty option string means the option is
   * omitted.
   */
  private static class VmArgsStruct
  {
    public int heapMax = 0;
    public int newSpace = 0;
    public String verboseOpt = "";
    public String nojitOpt = "";
    public int permMax = 0;
    public int permMin = 0;
    public int codeMax = 0;
    public int codeMin = 0;
  }
}
