/*
 * Builds the platform description for a Linux host as five XML elements in mPartElems. The os
 * element comes from system properties, and the vm and nre elements come from XML files under the
 * baja.home property. The arch element comes from archName(), and the model element comes from the
 * platform provider. Each file-based part falls back to a placeholder element when its file is
 * missing or cannot be parsed. init ends by computing the station limits from the license, and the
 * remaining methods return fixed defaults.
 */
package com.tridium.niagarad.platform.linux;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.license.Feature;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.File;

public class PlatformInfoLinux extends com.tridium.niagarad.platform.PlatformInfo
{
  public PlatformInfoLinux()
  {
  }

  public void init()
  {
    // Slots are filled by fixed index (0 os, 1 vm, 2 nre, 3 arch, 4 model), so adding a part also
    // needs this count raised.
    nPartElems = 5;
    mPartElems = new XElem[nPartElems];
    
    XElem linuxVersionXElem = null;
    XElem elem;
    
    // System
    elem = mPartElems[0] = new XElem("os");
    String os      = System.getProperty("os.name",    "Unknown Linux");
    String desc    = "";
    String version = System.getProperty("os.version", "Unknown Version");
    elem.setAttr("name",      os);
    elem.setAttr("desc",      desc);
    elem.setAttr("version",   version);
    
    // VM
    String jreVersionPath = System.getProperty("baja.home")+"/jre/jreVersion.xml";
    File jreVersionFile = new File(jreVersionPath);
    if (jreVersionFile.exists())
    {
      try
      {
        XParser parser = XParser.make(jreVersionFile);
        // The parsed root element is stored as it is, so its tag and attributes come from the file
        // rather than being forced to "vm".
        mPartElems[1] = parser.parse(true);
      }
      catch(Exception ex)
      {
        // Any exception from make or parse leaves the same placeholder as a missing file.
        XElem vm = mPartElems[1] = new XElem("vm");
        vm.setAttr("name", "Undetermined VM Name");
        vm.setAttr("desc", "Undetermined VM Description");
        vm.setAttr("version", "Undetermined VM Version");
        vm.setAttr("vendor", "Undetermined Vendor");
      }
    }
    else
    {
      XElem vm = mPartElems[1] = new XElem("vm");
      vm.setAttr("name", "Undetermined VM Name");
      vm.setAttr("desc", "Undetermined VM Description");
      vm.setAttr("version", "Undetermined VM Version");
      vm.setAttr("vendor", "Undetermined Vendor");
    }
    
    // NRE Core version
    String nreVersionPath = System.getProperty("baja.home")+"/bin/nreVersion.xml";
    File nreVersionFile = new File(nreVersionPath);
    if (nreVersionFile.exists())
    {
      try
      {
        XParser parser = XParser.make(nreVersionFile);
        mPartElems[2] = parser.parse(true);
      }
      catch(Exception ex)
      {
        XElem nreVersion = mPartElems[2] = new XElem("nre");
        nreVersion.setAttr("name",    "nre-core-linux-???");
        nreVersion.setAttr("desc",    "Niagara Core for Linux ???");
        nreVersion.setAttr("version", "3.7.???");
      }
    }
    else
    {
      XElem nreVersion = mPartElems[2] = new XElem("nre");
      nreVersion.setAttr("name",    "nre-core-linux-???");
      nreVersion.setAttr("desc",    "Niagara Core for Linux ???");
      nreVersion.setAttr("version", "3.7.???");
    }
    
    // Architecture
    elem = mPartElems[3] = new XElem("arch");
    elem.setAttr("name", archName());
    
    // Model
    elem = mPartElems[4] = new XElem("model");
    String model = NiagaraDaemon.getPlatformProvider().getHostModel();
    elem.setAttr("name", model);
    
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
    mMaxSedonaApps        = 65535;
    mMaxStations          = 65535;
    // sedonaSupported() returns false here, so the running count is 0.
    mMaxRunningSedonaApps = (sedonaSupported()) ? 65535 : 0;
    // A missing station feature and a failed check() both cap running stations at 1. Otherwise
    // station.limit is read, and a feature without that attribute gives 32.
    Feature feature = com.tridium.niagarad.license.LicenseManager.getInstance(com.tridium.niagarad.log.NullLog.getInstance()).getFeature("Tridium", "station");
    if (feature == null)
    {
      mMaxRunningStations = 1;
    }
    else if (feature.check() == false)
    {
      mMaxRunningStations = 1;
    }
    else
    {
      mMaxRunningStations = feature.geti("station.limit", 32);
    }
  }
  
  public String installFlagDefault()
  {
    return "doc";
  }
}
