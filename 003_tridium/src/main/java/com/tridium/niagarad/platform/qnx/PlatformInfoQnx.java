/*
 * Builds the platform description for a QNX device as up to eight XML elements in mPartElems.
 * Image name, board type, system revision and OS version each come from the first line of a file
 * under /sys/info, each with its own fallback value. The vm element comes from an XML file at the
 * filesystem root and the nre element from under baja.home, while arch and model are built as on
 * Linux. Slot 5 combines image name, board type and revision. Slots 6 and 7 are filled only for
 * model jvln with a photon display and are null otherwise. Limits are fixed at one, and
 * niagaraR2Supported and installFlagDefault re-read /sys/info files on every call.
 */
package com.tridium.niagarad.platform.qnx;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PlatformInfoQnx extends com.tridium.niagarad.platform.PlatformInfo
{
  public PlatformInfoQnx()
  {
  }

  public void init()
  {
    // Slots 6 and 7 end up null unless the display branch below fills them, so this array can hold
    // null entries.
    nPartElems = 8;
    mPartElems = new XElem[nPartElems];
    
    XElem photonVersion = null;
    XElem elem;
    
    // System
    elem = mPartElems[0] = new XElem("os");
    String imageName     = null;
    String desc          = "";
    String version       = null;
    // One reader variable is reused for every file read; each finally block closes whatever it
    // holds and ignores any exception from close.
    BufferedReader reader = null;
    
    try
    {
      File imageNameFile = new File("/sys/info/imagename");
      if ( imageNameFile.exists() )
      {
        reader = new BufferedReader(new FileReader(imageNameFile));
        // Only the first line is used. An empty file (readLine returns null), a missing file and
        // an IOException all give "???"; a file whose first line is abc gives the os name
        // qnx-jace-abc.
        imageName = reader.readLine();
        if ( imageName == null )
        {
          imageName = "???";
        }
      }
      else
      {
        imageName = "???";
      }
    }
    catch (IOException ioe)
    {
      imageName = "???";
    }
    finally
    {
      try { reader.close(); } catch (Exception e) {}
    }
            
    String boardType = null;
    try
    {
      File boardTypeFile = new File("/sys/info/boardtype");
      if ( boardTypeFile.exists() )
      {
        reader = new BufferedReader(new FileReader(boardTypeFile));
        boardType = reader.readLine();
        if ( boardType == null )
        {
          boardType = "???";
        }
      }
      else
      {
        boardType = "???";
      }
    }
    catch (IOException ioe)
    {
      boardType = "???";
    }
    finally
    {
      try { reader.close(); } catch (Exception e) {}
    }
    
    String sysRev = null;
    try
    {
      File sysRevFile = new File("/sys/info/sysrev");
      if ( sysRevFile.exists() )
      {
        reader = new BufferedReader(new FileReader(sysRevFile));
        sysRev = reader.readLine();
        if ( sysRev == null )
        {
          // The revision falls back to "1.0" and ends up as the version attribute of the part
          // element in slot 5.
          sysRev = "1.0";
        }
      }
      else
      {
        sysRev = "1.0";
      }
    }
    catch (IOException ioe)
    {
      sysRev = "1.0";
    }
    finally
    {
      try { reader.close(); } catch (Exception e) {}
    }
    
    try
    {
      File versionFile = new File("/sys/info/version");
      if ( versionFile.exists() )
      {
        reader = new BufferedReader(new FileReader(versionFile));
        version = reader.readLine();
        if ( version == null )
        {
          // The OS version falls back to "0.0.0" in the same three cases.
          version = "0.0.0";
        }
      }
      else
      {
        version = "0.0.0";
      }
    }
    catch (IOException ioe)
    {
      version = "0.0.0";
    }
    finally
    {
      try { reader.close(); } catch (Exception e) {}
    }
    
    elem.setAttr("version", version);
    elem.setAttr("name", "qnx-jace-"+imageName);
    elem.setAttr("desc", desc);
    
    
    // VM
    String j9VersionPath = "/ive/j9Version.xml";
    // Both VM paths are absolute from the root, unlike the nre path, which is built from
    // baja.home.
    String jreVersionPath = "/jre/jreVersion.xml";
    File j9VersionFile = new File(j9VersionPath);
    // The j9 file takes precedence, and the jre file is checked only when the j9 file is absent. A
    // j9 file that fails to parse therefore yields the placeholder without trying the jre file.
    if (j9VersionFile.exists())
    {
      try
      {
        XParser parser = XParser.make(j9VersionFile);
        mPartElems[1] = parser.parse(true);
      }
      catch(Exception ex)
      {
        XElem vm = mPartElems[1] = new XElem("vm");
        vm.setAttr("name", "Undetermined VM Name");
        vm.setAttr("desc", "Undetermined VM Description");
        vm.setAttr("version", "Undetermined VM Version");
        vm.setAttr("vendor", "Undetermined Vendor");
      }
    }  
    else
    {
      File jreVersionFile = new File(jreVersionPath);
      if (jreVersionFile.exists())
      {
        try
        {
          XParser parser = XParser.make(jreVersionFile);
          mPartElems[1] = parser.parse(true);
        }
        catch(Exception ex)
        {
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
        nreVersion.setAttr("name",    "nre-core-qnx-???");
        nreVersion.setAttr("desc",    "Niagara Core for QNX ???");
        nreVersion.setAttr("version", "3.7.???");
      }
    }
    else
    {
      XElem nreVersion = mPartElems[2] = new XElem("nre");
      nreVersion.setAttr("name",    "nre-core-qnx-???");
      nreVersion.setAttr("desc",    "Niagara Core for QNX ???");
      nreVersion.setAttr("version", "3.7.???");
    }
    
    // Architecture
    elem = mPartElems[3] = new XElem("arch");
    elem.setAttr("name", archName());
    
    // Model
    elem = mPartElems[4] = new XElem("model");
    String model = NiagaraDaemon.getPlatformProvider().getHostModel();
    elem.setAttr("name", model);
    
    // Limits are set before slots 5 to 7 are built; they are fixed values and do not depend on
    // those parts.
    refreshMaxRunningAppCounts();
    
    // QNX Part
    elem = mPartElems[5] = new XElem("part");
    // With every /sys/info file missing, this gives name "???", description "??? system board" and
    // version "1.0".
    String description = boardType + " system board";
    elem.setAttr("name", imageName);
    elem.setAttr("description", description);
    elem.setAttr("version", sysRev);
    
    // Photon
    if (model.equalsIgnoreCase("jvln"))
    {
      try
      {
        File displayFile = new File("/sys/info/display");
        if ( displayFile.exists() )
        {
          reader = new BufferedReader(new FileReader(displayFile));
          String display = reader.readLine();
          // Only a display file whose first line is photon, ignoring case, produces display parts;
          // any other value, an empty file or a missing file clears both slots.
          if ( display != null && display.equalsIgnoreCase("photon") )
          {
            // photonVersionFile stays null unless the XML file exists, which routes to the
            // fallback element below.
            File photonVersionFile = null;
            File newPhotonVersionFile = new File("/photon/photonVersion.xml");
            if (newPhotonVersionFile.exists())
            {
              photonVersionFile = newPhotonVersionFile;
            }
            
            if ( photonVersionFile != null )
            {
              try
              {
                XParser parser = XParser.make(photonVersionFile);
                mPartElems[6] = parser.parse(true);
              }
              catch(Exception ex)
              {
                // The fallback part is named photon- plus archName() with version "0"; the same
                // element results whether the XML file is missing or fails to parse.
                photonVersion = mPartElems[6] = new XElem("part");
                photonVersion.setAttr("name",    "photon-"+archName());
                photonVersion.setAttr("version", "0");
              }
            }
            else
            {
              photonVersion = mPartElems[6] = new XElem("part");
              photonVersion.setAttr("name",    "photon-"+archName());
              photonVersion.setAttr("version", "0");
            }
            
            // Slot 7 is added whenever the display is photon, whether or not slot 6 came from the
            // XML file.
            XElem photonDisplay = mPartElems[7] = new XElem("part");
            photonDisplay.setAttr("name", "photondisplay");
          }
          else
          {
            mPartElems[6] = null; // photonVersion.xml
            mPartElems[7] = null; // photonDisplay
          }
        }
        else
        {
          mPartElems[6] = null; // photonVersion.xml
          mPartElems[7] = null; // photonDisplay
        }
      }
      catch (Exception ex)
      {
        mPartElems[6] = null; // photonVersion.xml
        mPartElems[7] = null; // photonDisplay
      }
      finally
      {
        try { reader.close(); } catch (Exception e) {}
      }
    }
    else
    {
      mPartElems[6] = null; // photonVersion.xml
      mPartElems[7] = null; // photonDisplay
    }
  }

  public boolean stripLineNumbersDefault()
  {
    return true;
  }
  
  public boolean allowStationRestartDefault()
  {
    return false;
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
    BufferedReader reader = null;
    try
    {
      File baseRevFile = new File("/sys/info/base");
      reader = new BufferedReader(new FileReader(baseRevFile));
      // The file is re-read on each call. Only a first line of exactly "07" or "08" returns true,
      // while a missing file or read error returns false.
      String baseRev = reader.readLine();
      if (baseRev != null && (baseRev.equals("07") || baseRev.equals("08")))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try { reader.close(); } catch (Exception e) {}
    }
  }
  
  public void refreshMaxRunningAppCounts()
  {
    // All limits are fixed at one with no license lookup, and sedonaSupported() is false, so the
    // running Sedona app count is 0.
    mMaxStations          = 1;
    mMaxSedonaApps        = 1;
    mMaxRunningStations   = 1;
    mMaxRunningSedonaApps = (sedonaSupported()) ? 1 : 0;
  }

  public String installFlagDefault()
  {
    // Defaults to "runtime". The first line of the board type file switches it to "ui" only when
    // it contains the substring tested below, and a missing file or IOException keeps the default.
    String installFlag = "runtime";
    BufferedReader reader = null;
    try
    {
      File boardTypeFile = new File("/sys/info/boardtype");
      reader = new BufferedReader(new FileReader(boardTypeFile));
      String boardType = reader.readLine();
      if (boardType != null && boardType.indexOf("javelina_booke") != -1)
      {
        installFlag = "ui";
      }
    }
    catch (IOException ioe)
    {
    }
    finally
    {
      try { reader.close(); } catch (Exception e) {}
    }
    return installFlag;
  }
}
