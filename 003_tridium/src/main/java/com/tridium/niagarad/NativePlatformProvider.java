/*
 * Implements IPlatformProvider by forwarding each public method to a matching private static
 * native method from the "daemon" library, which load() must bring in first. Until then, any
 * native call fails with UnsatisfiedLinkError. The file system queries first turn the given path
 * into a file system name through getFileSystemName0 and then query by that name.
 * getFileSystemName and isFileRegular pass the path straight through. No wrapper here checks
 * nativesLoaded or catches exceptions, so native failures and return codes reach the caller
 * unchanged.
 */
package com.tridium.niagarad;

import com.tridium.niagarad.app.WatchdogShmem;

public class NativePlatformProvider implements IPlatformProvider
{

  /**
   * Static and synchronized, so concurrent callers load the library at most once; a failed load
   * leaves nativesLoaded false, so the next call tries again.
   */
  static synchronized boolean
	load()
	{
		if (!nativesLoaded)
		{
			try
			{
	      // The JVM maps "daemon" to the platform's library file name and searches
	      // java.library.path for it.
	      System.loadLibrary("daemon");
				nativesLoaded = true;
			}
			catch (Throwable t)
			{
				// On failure only a message is printed, and the method returns false through the
				// unchanged flag.
				System.err.println("Cannot load native library");
			}
		}
    return nativesLoaded;
	}

  public boolean
  isFlash(String pathName)
  {
    // Two native calls: for example isFlash("/data/x") first asks getFileSystemName0 for the name
    // of the file system holding /data/x, then asks isFlash0 about that name; the same two-step
    // lookup serves the byte, block and file-count queries below.
    return isFlash0(getFileSystemName0(pathName));
  }

	public String[]
	getAllFileSystemNames()
  {
    return getAllFileSystemNames0();
  }

	public long
	getFreeBytes(String pathName)
	{
		// The path is resolved afresh on every call; no file system name is cached between
		// queries.
		return getFreeBytes0(getFileSystemName0(pathName));
	}

	public long
	getTotalBytes(String pathName)
  {
    return getTotalBytes0(getFileSystemName0(pathName));
  }

	public int
	getBlockSize(String pathName)
  {
    return getBlockSize0(getFileSystemName0(pathName));
  }

	public long
	getMaxFileCount(String pathName)
  {
    return getMaxFileCount0(getFileSystemName0(pathName));
  }

	public long
	getCurrentFileCount(String pathName)
  {
    return getCurrentFileCount0(getFileSystemName0(pathName));
  }

  public boolean
  isFileRegular(String pathname)
  {
    // Unlike the file system queries, the path goes to native code as is, with no name lookup.
    return isFileRegular0(pathname);
  }

	public String
	getFileSystemName(String pathname)
  {
    return getFileSystemName0(pathname);
  }

  public int
  getNativeDSTSupportLevel()
  {
    return getNativeDSTSupportLevel0();
  }

  public String
  getCurrentNativeTimeZone()
  {
    return getCurrentNativeTimeZone0();
  }

  public int
  setNativeTimeZone(
           String tzName,
           int ruleOffsetMinutes,

           int startMonth,
           int startDayOfWeek,
           int startDay,
           int startHour,
           int startHourTime,
           int startMinutes,
           int startCount,

           int stopMonth,
           int stopDayOfWeek,
           int stopDay,
           int stopHour,
           int stopHourTime,
           int stopMinutes,
           int stopCount,
           int underRules
           )
  {
    // All seventeen arguments are forwarded in declaration order, and sixteen of them are ints, so
    // reordering either signature would silently swap values rather than fail to compile.
    return setNativeTimeZone0(
      tzName,
      ruleOffsetMinutes,

      startMonth,
      startDayOfWeek,
      startDay,
      startHour,
      startHourTime,
      startMinutes,
      startCount,

      stopMonth,
      stopDayOfWeek,
      stopDay,
      stopHour,
      stopHourTime,
      stopMinutes,
      stopCount,

      underRules
    );
  }

  /**
   * Sets the local time on the host system.
   */
  public int
  setLocalTime(int year, int month, int date, int hour, int minute, int seconds)
  {
    // The fields are passed unchanged with no range checks here, so whatever calendar conventions
    // apply are decided entirely on the native side.
    return setLocalTime0(year, month, date, hour, minute, seconds);
  }

  public int
  setSystemTime(long timeMillis)
  {
    // The native int result is returned as is; this wrapper gives no meaning to it.
    return setSystemTime0(timeMillis);
  }

  public int
  getNumberCPUs()
  {
    return getNumberCPUs0();
  }

  public long
  getFreePhysicalMemoryBytes()
  {
    return getFreePhysicalMemoryBytes0();
  }

  public long
  getTotalPhysicalMemoryBytes()
  {
    return getTotalPhysicalMemoryBytes0();
  }

  public int
  getCurrentCPUUtilization()
  {
    return getCurrentCPUUtilization0();
  }

  public int
  getOverallCPUUtilization()
  {
    return getOverallCPUUtilization0();
  }

  public String
  getHostID()
  {
    return getHostID0();
  }

  public String
  getHostModel()
  {
    return getHostModel0();
  }

  public String
  getBajaHome()
  {
    return getBajaHome0();
  }

  public long
  getTickCount()
  {
    return getTickCount0();
  }

	public long
	getNanoCount()
  {
    return getNanoCount0();
  }

  public int
  createWatchdog(
      String resourceName)
  {
    // The four watchdog methods refer to one shared resource only through resourceName, so callers
    // must use the same name for create, check, update and destroy.
    return createWatchdog0(
      resourceName
    );
  }

  public WatchdogShmem
  checkWatchdog(
      String resourceName)
  {
    // The WatchdogShmem returned is built by native code; this wrapper adds no null handling.
    return checkWatchdog0(
      resourceName
    );
  }

  public void
  updateWatchdog(
      String resourceName,
      int status,
      int controlPID,
      int watchdogPID)
  {
    // Status and both process ids are handed over unchanged; nothing is returned, so failures are
    // not reported here.
    updateWatchdog0(
      resourceName,
      status,
      controlPID,
      watchdogPID
    );
  }

  public int
  destroyWatchdog(
      String resourceName)
  {
    return destroyWatchdog0(
      resourceName
    );
  }

  public boolean
  enableSystemLogging()
  {
    return enableSystemLogging0();
  }

  public void
  log(int level, String message)
  {
    log0(level, message);
  }

  public void
  setLogFilterLevel(int level)
  {
    setLogFilterLevel0(level);
  }

  public String
  getLastErrorMessage()
  {
    return getLastErrorMessage0();
  }

  public int
  authenticateUser(
      String userID,
      String password,
      int domainFlags)
  {
    // The plain password String is passed directly to native code, and the native int result is
    // returned as the authentication outcome.
    return authenticateUser0(
      userID,
      password,
      domainFlags
    );
  }

  public String
  getHostSettingsXML()
  {
    return getHostSettingsXML0();
  }

  public String
  getHostFileName()
  {
    return getHostFileName0();
  }

  public String[]
  getAdapterNames()
  {
    return getAdapterNames0();
  }

  public String
  getAdapterSettingsXML(String adapterName)
  {
    return getAdapterSettingsXML0(adapterName);
  }

  public int
  setHostSettingsXML(String xmlSettings)
  {
    // The settings XML is not parsed or checked in Java before it reaches native code.
    return setHostSettingsXML0(
      xmlSettings
    );
  }

  public int
  setAdapterSettingsXML(String adapterName, String xmlSettings)
  {
    return setAdapterSettingsXML0(adapterName, xmlSettings);
  }

  public void
  reboot()
  {
    // Returns normally only if the native call does; no state here is saved first.
    reboot0();
  }

  public String
  getTempDirPath()
  {
    return getTempDirPath0();
  }

  public boolean
  daemonize()
  {
    return daemonize0();
  }

  public void notifyStatus(int status)
  {
    notifyStatus0(status);
  }

  /**
   * Set true only by load(); being public and non-final, other code can read it and could also
   * change it.
   */
  public static boolean nativesLoaded = false;

  /**
   * Every native below is private and static, so only the wrappers above reach them, and the JVM
   * binds each one by name on its first call after the library has loaded.
   */
  private static native String[]
  getAllFileSystemNames0();

  private static native long
  getFreeBytes0(String fileSystem);

  private static native long
  getTotalBytes0(String fileSystem);

  private static native int
  getBlockSize0(String fileSystem);

  private static native long
  getMaxFileCount0(String fileSystem);

  private static native long
  getCurrentFileCount0(String fileSystem);

  private static native boolean
  isFlash0(
      String fileSystem);

  private static native String
  getFileSystemName0(String pathName);

  private static native boolean
  isFileRegular0(String pathname);

  private static native int
  getNativeDSTSupportLevel0();

  private static native String
  getCurrentNativeTimeZone0();

  private static native int
  setNativeTimeZone0(
           String tzName,
           int ruleOffsetMinutes,

           int startMonth,
           int startDayOfWeek,
           int startDay,
           int startHour,
           int startHourTime,
           int startMinutes,
           int startCount,

           int stopMonth,
           int stopDayOfWeek,
           int stopDay,
           int stopHour,
           int stopHourTime,
           int stopMinutes,
           int stopCount,

           int underRules);

  private static native int
  setLocalTime0(int year, int month, int date, int hour, int minute, int seconds);

  private static native int
  setSystemTime0(long timeMillis);

  private static native int
  getNumberCPUs0();

  private static native long
  getFreePhysicalMemoryBytes0();

  private static native long
  getTotalPhysicalMemoryBytes0();

  private static native int
  getCurrentCPUUtilization0();

  private static native int
  getOverallCPUUtilization0();

  private static native String
  getHostID0();

  private static native String
  getHostModel0();

  private static native String
  getBajaHome0();

  private static native long
  getTickCount0();

  private static native long
  getNanoCount0();

  private static native int
  createWatchdog0(
      String resourceName );

  private static native WatchdogShmem
  checkWatchdog0(
      String resourceName);

  private static native void
  updateWatchdog0(
      String resourceName,
      int  status,
      int  controlPID,
      int  watchdogPID);

  private static native int
  destroyWatchdog0(
      String resourceName);

  private static native boolean
  enableSystemLogging0();

  private static native void
  setLogFilterLevel0(int level);

  private static native void
  log0(int level, String message);

  private static native String
  getLastErrorMessage0();

  private static native int
  authenticateUser0(
      String userID,
      String password,
      int domainFlags);

  private static native String
  getHostSettingsXML0();

  private static native String
  getHostFileName0();

  private static native String[]
  getAdapterNames0();

  private static native String
  getAdapterSettingsXML0(String adapterName);

  private static native int
  setHostSettingsXML0(String xmlSettings);

  private static native int
  setAdapterSettingsXML0(String adapterName, String xmlSettings);

  private static native void
  reboot0();

  private static native String
  getTempDirPath0();

  private static native boolean
  daemonize0();

  private static native void notifyStatus0(int status);
}
