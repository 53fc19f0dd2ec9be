package com.callavo.onyxxDriver;

import com.callavo.onyxxDriver.fileIO.OnyxxFileAccess;
import com.callavo.onyxxDriver.point.BOnyxxPointDeviceExt;
import com.callavo.onyxxDriver.point.BOnyxxProxyExt;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.util.SfUtil;

import java.io.File;

import javax.baja.control.BControlPoint;
import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOnyxxDevice represents an Onyxx device.
 */
public class BOnyxxDevice extends BNDevice {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*//*@formatter:off*/
/*@sourceCode format*/
/*@generated*/ 
//region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, SfUtil.incl("ed.ro"));

//endregion Property "status"

//region Property "points"

  /**
   * Slot for the {@code points} property.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BOnyxxPointDeviceExt(), null);
  
  /**
   * Get the {@code points} property.
   * @see #points
   */
  public BOnyxxPointDeviceExt getPoints() { return (BOnyxxPointDeviceExt)get(points); }
  
  /**
   * Set the {@code points} property.
   * @see #points
   */
  public void setPoints(BOnyxxPointDeviceExt v) { set(points, v, null); }

//endregion Property "points"

//region Property "devicePath"

  /**
   * Slot for the {@code devicePath} property.
   * @see #getDevicePath
   * @see #setDevicePath
   */
  public static final Property devicePath = newProperty(0, "", SfUtil.incl("ed"));
  
  /**
   * Get the {@code devicePath} property.
   * @see #devicePath
   */
  public String getDevicePath() { return getString(devicePath); }
  
  /**
   * Set the {@code devicePath} property.
   * @see #devicePath
   */
  public void setDevicePath(String v) { setString(devicePath, v, null); }

//endregion Property "devicePath"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxDevice.class);

//endregion Type

/*@formatter:on*//*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    @Override
    public Type getNetworkType() {
        return BOnyxxNetwork.TYPE;
    }


    /**
     * Module log used to write important messages to the Output/Error Log.
     */
    public static Log LOG = Log.getLog(Sys.getModuleForClass(BOnyxxNetwork.class).getModuleName());

    // used for Ping Functionality
    private static final String PING_FILE_NAME = "ping_status";
    private static final long PING_MAX = 5000;
    private long devicePingStatusRuntime;
    private int readFaultCount;
    //--------------------------------------------------------------------------------
    //Started with added ping check
    //--------------------------------------------------------------------------------

    @Override
    public void started() throws Exception {
        super.started();
        getOnyxxNetwork().deviceChanged(this);
        doPing();
    }

    private void init()
    {
        // On Device initialization set the Ping Status Runtime to -1
        // This runtime should change as the device communications to indicate device is "Up"
        devicePingStatusRuntime = -1;
        // reset to zero
        readFaultCount = 0;
    }


    /**
     * @see javax.baja.sys.BComponent#changed(javax.baja.sys.Property, javax.baja.sys.Context)
     *
     */
    public void changed(Property property, Context context)
    {
        super.changed(property, context);
        if (!isRunning()) { return; }
        //-----------------------------------------------
        //Look for when Device Path changes.
        //------------------------------------------------
        if (property == devicePath)
        {
            getOnyxxNetwork().deviceChanged(this);
            if (isConfigFault() == false) //device not in fault
            {
                try
                {
                    doPing();
                }
                catch (Exception e)
                {
                    LOG.error("deviceChanged: " + e.getMessage(), e);
                }

            }
            // when device path is changed in config, all point proxy's need to write changed device path to mdf file
            BComponent[] pointList;
            pointList = getPoints().getChildComponents();

            for (int i = 0; i < pointList.length; i++)
            {
                if (pointList[i] instanceof BControlPoint && ((BControlPoint) pointList[i]).getProxyExt() instanceof BOnyxxProxyExt)

                {
                    BOnyxxProxyExt tempProxy = (BOnyxxProxyExt) ((BControlPoint) pointList[i]).getProxyExt();
                    tempProxy.writeFile();
                }
            }

        }
    }

// ------------------------------------------------------------------------
    //Checks for Configuration Faults (Device Exists, but device path was not entered)
// -----------------------------------------------------

    public boolean isConfigFault()
    {
        boolean configFault = false;
        boolean deviceFault = isFault();
        if ((deviceFault && !isFatalFault()) && !getNetwork().isFault())
            configFault = true;
        return configFault;
    }

    //------------------------------------------------------------------------
    //doPing
    //The Ping function will read runtime value on ping file.  It compares the ping file
    //in memory.  If they're not equal then device is communicating.
    //------------------------------------------------------------------------

    public void doPing()
    {
        long pingFileTime = -1, oldPingStatus = 0;
        oldPingStatus = devicePingStatusRuntime;
        pingFileTime = readPingFile();
        if (pingFileTime == -1)
        {
            BOnyxxNetwork.COMM_LOG.trace("System Error.  No Ping File found!");
            pingFail("Ping File Not Found");
        }
        else if (pingFileTime < PING_MAX && oldPingStatus != devicePingStatusRuntime)
        {
            BOnyxxNetwork.COMM_LOG.trace("Onyxx Device Ping:  " + getDisplayName(null) + " is up");
            setStatus(BStatus.ok);
            pingOk();

        }
        else if (getOnyxxNetwork().getNetworkStatus() == 1)
        {
            pingFileTime = readPingFile();
            if (pingFileTime < PING_MAX)  // dm could be down, but device up
            {
                BOnyxxNetwork.COMM_LOG.trace("Onyxx Device Ping:  " + getDisplayName(null) + " is up");
                setStatus(BStatus.ok);
                pingOk();
            }
            else
            {
                pingFail("No Communication with device.  Was device removed from network?  Unpowered?");
                BOnyxxNetwork.COMM_LOG.trace(getDisplayName(null) + " has stopped communicating.\n" +
                        "\t\tEnsure device is powered and gray network cable is plugged in to all devices.\n" +
                        "\t\tIssue is not with Onyxx Network");
            }

        }
        else
        {
            pingFail("Onyxx Network is Down");
        }
    }

    //------------------------------------------------------------------------
    //ReadPing
    //This function is designed just get the time from the devices ping file.
    //------------------------------------------------------------------------

    public long readPingFile()
    {
        String pingTimeStr = "";
        String pingTimeStatus = null;

        try
        {
            pingTimeStr =
                    OnyxxFileAccess.FileIO(getFullDevicePath(), getPingFileName(), "", false);
        }
        catch (Exception e)
        {
            BOnyxxNetwork.COMM_LOG.trace("Error when reading Ping file: ", e);
        }

        // nothing usable was read from the ping file
        if (pingTimeStr == null || pingTimeStr.indexOf(",") < 0)
        {
            return -1;
        }
        //==================================================================================
//The ping file format changed with firmware version 1.0.2.  Older firmware keeps the
//runtime in the digits just before the comma; 1.0.2 and later puts the whole runtime
//before the comma.  The value after the comma is the ping status.
        String versionCheck = "1.0.2";
        String firmwareVersion = getOnyxxNetwork().getFirmwareVersion();
        long compareDigVersion = getOnyxxNetwork().numericConvertFirmwareVersion(versionCheck);
        long currentFirmVersion = getOnyxxNetwork().numericConvertFirmwareVersion(firmwareVersion);

        if (currentFirmVersion >= compareDigVersion)   // firmware version is equal or newer
        {
            pingTimeStatus = pingTimeStr.substring(0, pingTimeStr.indexOf(","));
            devicePingStatusRuntime = Long.parseLong(pingTimeStatus);   // first value of ping file is just device status runtime.  Not Ping Status, checked below.
        }
        else
        {
            pingTimeStatus = pingTimeStr.substring(pingTimeStr.indexOf(",") - 9, pingTimeStr.indexOf(","));
            devicePingStatusRuntime = Long.parseLong(pingTimeStatus);  // first value of ping file is just device status runtime.  Not Ping Status, checked below.

        }

        String aftCommaPingVal = pingTimeStr.substring(pingTimeStr.indexOf(",") + 1);

        return Long.parseLong(aftCommaPingVal);   // now just ping status

    }

    public String getFullDevicePath()
    {
        String nwPath = getOnyxxNetwork().getNetworkPath();
        String devPath = getDevicePath();

        return nwPath + devPath;
    }

    public String getPingFileName()
    {
        return PING_FILE_NAME;
    }

/*
Checks that device directory exists.
If device directory doesn't exist, increment readFaultCount
If readFaultCount is >= 2 then put device into fault
*/
    public void checkDevice()
    {
        try
        {
            File f = new File(getOnyxxNetwork().getNetworkPath(), getDevicePath());
            if (!f.exists() && !f.isDirectory())
            {
                LOG.trace("Device Check: Device Directory not Found.  readFaultCount incremented");
                readFaultCount++;
            }
            else  // file exists, reset readFaultCount to allow future runtime/file checks to just use ping function
            {
                LOG.trace("Device Check:  Device Directory Found.  readFaultCount reset to 0.");
                readFaultCount = 0;
            }

            if (readFaultCount >= 2)
            {
                BOnyxxNetwork.COMM_LOG.trace("Device Check:  failed 2 or more times.  Putting device in Fault");
                setStatus(BStatus.fault);
            }
            else
            {
                setStatus(getStatus());   // clear fault
            }

        }
        catch (Exception e)
        {
            BOnyxxNetwork.COMM_LOG.trace("Checking Device failed", e);
        }
    }

    public String getCanbusID()
    {
        String path = getDevicePath();
        return path.substring(path.indexOf("_") + 1, path.length() - 1);
    }

    public long getPingMax()
    {
        return PING_MAX;
    }

    public final BOnyxxNetwork getOnyxxNetwork()
    { return (BOnyxxNetwork)getNetwork(); }

//----------------------------------------------------------------
// Constructor
//----------------------------------------------------------------

  public BOnyxxDevice()
  {
    init();
  }


}
