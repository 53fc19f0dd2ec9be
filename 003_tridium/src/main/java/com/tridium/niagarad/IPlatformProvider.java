package com.tridium.niagarad;

import com.tridium.niagarad.app.WatchdogShmem;

/**
 * Provides an interface for platform-specific integrations.  <br>
 * 
 */
public interface IPlatformProvider
{
  /**
	 * Returns the array of all file system names.
	 * 
	 * @return a String array of all file system names 
	 */
	public String[]
	getAllFileSystemNames();

  /**
	 * Get the number of free bytes associated with the file system underlying
	 * the supplied file path.
	 * 
	 * @param pathName file system or file system path
	 * @return number of free bytes
	 */
	public long
	getFreeBytes(String pathName);

  /**
	 * Get the total number of bytes associated with the file system underlying
	 * the supplied file path.
	 * 
	 * @param pathName file system or file system path
	 * @return total number of bytes
	 */
	public long
	getTotalBytes(String pathName);

  /**
	 * Get the block size associated with the file system underlying
	 * the supplied file path.
	 * 
	 * @param pathName file system or file system path
	 * @return file system block size
	 */
	public int
	getBlockSize(String pathName);

  /**
	 * Get the maximum number of files associated with the file system
	 * underlying the supplied file path.
	 * 
	 * @param pathName file system or file system path
	 * @return maximum number of files in this file system
	 */
	public long
	getMaxFileCount(String pathName);

  /**
	 * Get the current number of files associated with the file system
	 * underlying the supplied file path.
	 * 
	 * @param pathName file system or file system path
	 * @return current number of files in this file system
	 */
	public long
	getCurrentFileCount(String pathName);

  /**
	 * Get flash property associated with the file system underlying
	 * the supplied file path.
	 * 
	 * @param pathName file system or file system path
	 * @return true if flash file system
	 */
	public boolean
	isFlash(String pathName);


  /**
	 * Get the file system name associated with the file system underlying
	 * the supplied file path.
	 * 
	 * @param pathname file system or file system path
	 * @return internal underlying file system name
	 */
	public String
	getFileSystemName(String pathname);

	/**
	 * Checks whether the supplied path associates  <br>
	 * to a regular file (as opposed to a directory or part of a filesystem).
	 * 
	 * @param pathname file system or file system path
	 * @return true if the supplied path associates to a regular file
	 */
	public boolean
	isFileRegular(String pathname);

  /**
   * Returns the level of native DST support offered by the OS.
   */
  public int
  getNativeDSTSupportLevel();

  /**
   * Returns the current time zone name as a string.
   *
   * @return current time zone name as string
   */
  public String
  getCurrentNativeTimeZone();

  /**
   * Arguments are the zone name, an offset in minutes, seven start fields, seven stop fields and
   * underRules. NativePlatformProvider forwards all eighteen in this exact order, so the groups
   * must keep this field order.
   */
  public int
  setNativeTimeZone(
           String tzName,

           // in minutes.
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

  /**
   * Sets the local time on the host system.
   */
  public int
  setLocalTime(int year, int month, int date, int hour, int minute, int seconds);

  /**
   * Sets the system time.
   */
  public int
  setSystemTime(long timeMillis);

	/**
	 * Return the number of CPUs in the system.
	 */
	public int
	getNumberCPUs();

	/**
	 * Get the amount of free physical memory in bytes.
	 */
	public long
	getFreePhysicalMemoryBytes();

	/**
	 * Get the total amount of physical memory in bytes.
	 */
	public long
	getTotalPhysicalMemoryBytes();

	/**
	 * Get the current CPU utilization.
	 */
	public int
	getCurrentCPUUtilization();

	/**
	 * Get the overall CPU utilization for all running processes at the moment.
	 */
	public int
	getOverallCPUUtilization();

  /**
   * Get the host id for this system.
   */
  public String
  getHostID();

  /**
   * Get the host model string for this system.
   */
  public String
  getHostModel();

  /**
   * Get the Baja home directory.
   */
  public String getBajaHome();

  /**
   * Get the value of a tick counter.
   */
  public long
  getTickCount();

  /**
	 * Get a high-resolution counter value.
	 */
	public long
	getNanoCount();
	
  /**
   * Create the named daemon watchdog timer resource.
   */
  public int
  createWatchdog(
      String resourceName);

  /**
   * Return the named watchdog timer resource.
   */
  public WatchdogShmem
  checkWatchdog(
      String resourceName);

  /**
   * Update the named watchdog timer resource.
   */
  public void
  updateWatchdog(
      String resourceName,
      int  status,
      int  controlPID,
      int  watchdogPID);

  /**
   * Destroy the named watchdog timer resource.
   */
  public int
  destroyWatchdog(
      String resourceName);

  /**
   * Enable OS-based logging.
   */
  public boolean
  enableSystemLogging();

  /**
   * Set the filter level for system log output.
   */
  public void
  setLogFilterLevel(int level);

  /**
   * Generate a system log message.
   */
  public void
  log(int level, String message);

  /**
   * Returns the OS-specific last error message.
   */
  public String
  getLastErrorMessage();

  /**
   * Attempt to authenticate an OS-level username and password.
   */
  public int
  authenticateUser(
      // OS-based user id.
      String userID,
      // OS-based password.
      String password,
      // domain-based policy flags.
      int domainFlags);

  /**
   * Get the XML encoded settings of the host config.
   */
  public String
  getHostSettingsXML();

  /**
   * Get the host file name.
   */
  public String
  getHostFileName();

  /**
   * Get a list of all the adapter names on the system.
   */
  public String[]
  getAdapterNames();

  /**
   * Get the XML encoded settings of the specified adapter on the system.
   */
  public String
  getAdapterSettingsXML(String adapterName);

  /**
   * Set the XML encoded settings of the host config.
   */
  public int
  setHostSettingsXML(String xmlSettings);

  /**
   * Set the XML encoded settings of the specified adapter on the system.
   */
  public int
  setAdapterSettingsXML(String adapterName, String xmlSettings);

  /**
   * Reboot the target system.
   */
  public void
  reboot();

  /**
   * Determine the temporary directory path for this system.
   */
  public String
  getTempDirPath();

  /**
   * Daemonize the process so that it does not interact with the system.
   */
  public boolean
  daemonize();

  /**
   * Notify the status of the Niagara process to the OS.
   */
  public void
  notifyStatus(int status);
}
