/*
 * Builds the platform description for a Windows host and sets its app and station limits. init
 * fills the inherited part array in a fixed slot order: os from JRE system properties; vm and nre
 * parsed from version XML files under baja.home, with placeholder elements when a file is missing
 * or unparseable; arch; model from the platform provider; and an optional EWF element from native
 * code. It ends by calling refreshMaxRunningAppCounts, which reads the station license feature.
 */
package com.tridium.niagarad.platform.win32;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.license.Feature;
import com.tridium.niagarad.license.LicenseManager;
import com.tridium.niagarad.log.NullLog;
import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.File;

/**
 * Win32 specific implementation of PlatformInfo.
 */
public class PlatformInfoWin32
    extends PlatformInfo
{
//DAEMON///////////////////////////////////////////////////////////////

  public PlatformInfoWin32()
  {
  }
  
  /**
   * The native call comes first because its result decides the array length before any slot is
   * filled.
   */
  public void init()
  {
    // Get the EWF info from the native code.
    String s = PlatformInfoWin32.getEwfXml0();

    // If we have EWF info, size the array accordingly.
    if (s != null)
    {
      // The sixth slot, index 5, is reserved for the EWF element parsed from the native string
      // further down.
      nPartElems = 6;
    }
    else
    {
      nPartElems = 5;
    }

    mPartElems = new XElem[nPartElems];
    XElem e;

    // Create the "os" element from the JRE System Properties.
    e = mPartElems[0] = new XElem("os");
    // The name is always "winnt" whatever os.name reports; only desc and version come from
    // properties, with the "Unknown" strings used when a property is unset.
    String osname = "winnt";
    String osdesc = System.getProperty("os.name", "Unknown Windows");
    String osversion = System.getProperty("os.version", "Unknown Version");
    e.setAttr("name", osname);
    e.setAttr("desc", osdesc);
    e.setAttr("version", osversion);

    // Build an XElem related to XML information retrieved from the target Java VM.
    String filename = System.getProperty("baja.home") + "/jre/jreVersion.xml";
    File file = new File(filename);
    if (file.exists())
    {
      try
      {
        XParser parser = XParser.make(file);
        // Whatever root element the file holds becomes slot 1; any exception while making or
        // running the parser falls back to the placeholder "vm" element below.
        mPartElems[1] = parser.parse(true);
      }
      catch(Exception ex)
      {
        e = mPartElems[1] = new XElem("vm");
        e.setAttr("name",    "Undetermined VM Name");
        e.setAttr("desc",    "Undetermined VM Description");
        e.setAttr("version", "Undetermined VM Version");
        e.setAttr("vendor",  "Undetermined Vendor");
      }
    }
    else
    {
      // A missing file gets the same placeholder as a parse failure, so slot 1 is never left null.
      e = mPartElems[1] = new XElem("vm");
      e.setAttr("name",    "Undetermined VM Name");
      e.setAttr("desc",    "Undetermined VM Description");
      e.setAttr("version", "Undetermined VM Version");
      e.setAttr("vendor",  "Undetermined Vendor");
    }

    // Build an XElem related to XML information retrieved from the embedded NRE.
    String bajahome = System.getProperty("baja.home");
    filename = bajahome + "/bin/nreVersion.xml";
    file = new File(filename);
    if (file.exists())
    {
      try
      {
        XParser parser = XParser.make(file);
        mPartElems[2] = parser.parse(true);
      }
      catch(Exception ex)
      {
        e = mPartElems[2] = new XElem("nre");
        e.setAttr("name",    "nre-core-win32-???");
        e.setAttr("desc",    "Niagara Core for Win32 ???");
        e.setAttr("version", "3.7.???");
      }
    }
    else
    {
      // As with the vm slot, a missing nreVersion.xml and a parse error both yield this
      // placeholder.
      e = mPartElems[2] = new XElem("nre");
      e.setAttr("name",    "nre-core-win32-???");
      e.setAttr("desc",    "Niagara Core for Win32 ???");
      e.setAttr("version", "3.7.???");
    }

    // Build the arch XElem.
    e = mPartElems[3] = new XElem("arch");
    e.setAttr("name", archName());

    // Build a model XElem from the platform provider's host model.
    e = mPartElems[4] = new XElem("model");
    e.setAttr("name", NiagaraDaemon.getPlatformProvider().getHostModel());

    // Build an EWF XElem if the native code returned EWF info.
    if (s != null)
    {
      try
      {
        XParser parser = XParser.make(s);
        // If parsing throws, the exception is dropped and slot 5 stays null even though the array
        // was sized to six.
        mPartElems[5] = e = parser.parse();
      }
      catch(Exception ex) {}
    }

    refreshMaxRunningAppCounts();
  }

  public boolean stripLineNumbersDefault()
  {
    return false;
  }
  
  public boolean allowStationRestartDefault()
  {
    return true;
  }

  public boolean sedonaSupported()
  {
    return false;
  }
  
  public boolean sedonaEnabledDefault()
  {
    return false;
  }
  
  public boolean niagaraR2Supported()
  {
    return false;
  }

  public void refreshMaxRunningAppCounts()
  {
    mMaxSedonaApps = 0xffff;
    mMaxStations = 0xffff;
    // sedonaSupported returns false here, so running Sedona apps are capped at 0 while the other
    // three counts are 0xffff (65535).
    mMaxRunningSedonaApps = sedonaSupported() ? 0xffff : 0L;

    // A missing feature and a feature whose check fails both allow one running station; a valid
    // feature gives its station.limit value, with 32 passed as the default.
    Feature f = LicenseManager.getInstance(NullLog.getInstance()).getFeature("Tridium", "station");
    if (f == null)
    {
      mMaxRunningStations = 1L;
    }
    else if (!f.check())
    {
      mMaxRunningStations = 1L;
    }
    else 
    {
      mMaxRunningStations = f.geti("station.limit", 32);
    }
  }

  public String installFlagDefault() { return "doc"; }

////////////////////////////////////////////////////////////////
// JNI methods
////////////////////////////////////////////////////////////////

  private static native String getEwfXml0();
}
