package com.tridium.niagarad.platform;

import com.tridium.niagarad.xml.XElem;

/**
 * What this platform is (the "part" elements: os, vm, nre, arch, model, and more on some
 * platforms; null slots are skipped) and its app limits and defaults.
 */
public abstract class PlatformInfo
{
  /**
   * Returns the info of this operating system, made and initialized on first call.
   */
  public static synchronized PlatformInfo getInstance()
  {
    // Built under the class lock; init runs once, on the call that creates the instance.
    if (instance == null)
    {
      // Lowercased so that names such as "Windows 10" match "win". Any name other than win or qnx
      // gets the linux class.
      String os = System.getProperty("os.name").toLowerCase();
      if (os.startsWith("win"))
        instance = new com.tridium.niagarad.platform.win32.PlatformInfoWin32();
      else if (os.startsWith("qnx"))
        instance = new com.tridium.niagarad.platform.qnx.PlatformInfoQnx();
      else
        instance = new com.tridium.niagarad.platform.linux.PlatformInfoLinux();
      // init fills the part elements and limits that the getters below return.
      instance.init();
    }
    return instance;
  }

  public abstract void init();
  public abstract boolean stripLineNumbersDefault();
  public abstract boolean allowStationRestartDefault();
  public abstract boolean sedonaSupported();
  public abstract boolean sedonaEnabledDefault();
  public abstract boolean niagaraR2Supported();
  public abstract void refreshMaxRunningAppCounts();
  public abstract String installFlagDefault();

  public long getMaxRunningSedonaApps()
  {
    return mMaxRunningSedonaApps;
  }

  public long getMaxRunningStations()
  {
    return mMaxRunningStations;
  }

  public long getMaxSedonaApps()
  {
    return mMaxSedonaApps;
  }

  public long getMaxStations()
  {
    return mMaxStations;
  }

  /**
   * Returns the part elements; a slot may be null.
   */
  public XElem[] getPartElems()
  {
    // This is the array itself, so a change made by a caller reaches every later caller; skip null
    // slots.
    return mPartElems;
  }

  /**
   * Returns the processor architecture, as the JVM names it.
   */
  public static String archName()
  {
    // Whatever the JVM reports, e.g. "amd64"; no mapping is applied.
    return System.getProperty("os.arch");
  }

  protected int nPartElems;
  protected XElem[] mPartElems;
  protected long mMaxSedonaApps;
  protected long mMaxStations;
  protected long mMaxRunningSedonaApps;
  protected long mMaxRunningStations;

  private static PlatformInfo instance;
}
