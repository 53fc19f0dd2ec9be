/*
 * Holds the shared proxy logic for one Onyxx point, which reads and writes a file channel at a
 * path built from the network path, device path, point-type path part and port address. Read
 * subscription registers the proxy with the network poll scheduler. Each doPoll then either
 * rechecks a failed device or hands the proxy to the read request. Writes go through the write
 * request, and writeFile puts the value into the channel through OnyxxFileAccess. Subclasses
 * supply readFile, and writes also need the subclass to implement BIOnyxxWritable. The device
 * extension sets configFault from its duplicate-path check.
 */
package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxDevice;
import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;
import com.callavo.onyxxDriver.fileIO.OnyxxFileAccess;
import com.callavo.onyxxDriver.message.BOnyxxDriverPointReadRequest;
import com.callavo.onyxxDriver.message.BOnyxxDriverPointWriteRequest;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.poll.BINPollable;

import java.io.IOException;

import javax.baja.control.BIWritablePoint;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BOnyxxProxyExt extends BProxyExt implements BINPollable
{
  public static final String MODE_FILENAME = "mode";
  public static final String VALUE_FILENAME = "value";

  /*
  *  Standard Methods
  *********************************************************************************************
  * */
  public Type getType()
  { return TYPE; }

  /**
   * Starting reruns the device extension's duplicate check, so a point whose path clashes is
   * disabled before polling.
   */
  public void started() throws Exception
  {
    super.started();
    if(getParentPoint() != null)
    getOnyxxPointDeviceExt().pointChanged(getParentPoint());
  }

  /**
   * Unsubscribes from polling on stop, so a stopped proxy is never polled even if no
   * read-unsubscribe arrives.
   */
  public void stopped() throws Exception
  {
    super.stopped();
    getOnyxxNetwork().getPollScheduler().unsubscribe(this);
  }

  public final BOnyxxNetwork getOnyxxNetwork() { return (BOnyxxNetwork) getNetwork(); }
  public final BOnyxxDevice getOnyxxDevice() { return (BOnyxxDevice) DrUtil.getParent(this, BOnyxxDevice.TYPE); }
  public final BOnyxxPointDeviceExt getOnyxxPointDeviceExt() { return (BOnyxxPointDeviceExt)getDeviceExt(); }

  /*
  *  Read Methods
  *********************************************************************************************
  * */
  public void readSubscribed(Context cx) throws Exception
  {  getOnyxxNetwork().getPollScheduler().subscribe(this); }
  public void readUnsubscribed(Context cx) throws Exception
  {  getOnyxxNetwork().getPollScheduler().unsubscribe(this); }
  /**
   * Only queues the read request and reports success at once; the read result arrives later and is
   * not reflected here.
   */
  public boolean read(Context cx) throws Exception
  {
    BOnyxxDriverPointReadRequest.READ(this);
    return true;
  }

  /*
  * Write Methods
  *********************************************************************************************
  * */
  public Type getDeviceExtType()
  { return BOnyxxPointDeviceExt.TYPE; }
  /**
   * Writability follows the parent point's type, not any setting on this proxy.
   */
  public BReadWriteMode getMode() {
    if (this.getParentPoint() instanceof BIWritablePoint) {
      return BReadWriteMode.readWrite;
    } else {
      return BReadWriteMode.readonly;
    }
  }
  public boolean isBoolean() {
    return this.getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
  }
  public boolean isNumeric() {
    return this.getParentPoint().getOutStatusValue() instanceof BStatusNumeric;
  }
  public boolean isString() {
    return this.getParentPoint().getOutStatusValue() instanceof BStatusString;
  }
  public boolean isEnum() {
    return this.getParentPoint().getOutStatusValue() instanceof BStatusEnum;
  }

  //Write Pipeline
  public boolean write(Context cx) throws Exception
  {
    // a disabled device or network skips the write but still reports success
    if (getOnyxxDevice().isDisabled() || getNetwork().isDisabled())
      return true;
    else
      BOnyxxDriverPointWriteRequest.WRITE((BIOnyxxWritable)this);
    return true;

  }

  /*
  * Config OK/Fail
  *********************************************************************************************
  * */
  public void configOk()
  {
    configFault = false;
    readReset();
  }

  public void configFail(String cause)
  {
    configFault = true;
    readFail(cause);
  }

  /**
   * True after a failed duplicate check, until the next check passes.
   */
  private boolean configFault;
  public boolean isConfigFault()
  { return configFault; }

  /*
  * Changed
  *********************************************************************************************
  * */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Re-enabling a running point pushes its current value out again, because writes are skipped
    // while it is disabled.
    if (property == enabled && (isRunning() && getEnabled()))
    {
      writeFile();
    }

    // Only the degraded statuses disabled, fault, down and stale are logged, with slot and point
    // path, for tracing communication trouble.
    if(property == status && (getStatus().equals(BStatus.disabled) || getStatus().equals(BStatus.fault) || getStatus().equals(BStatus.down) || getStatus().equals(BStatus.stale)))
    {
      BOnyxxNetwork.COMM_LOG.message("Status Value: " + getStatus() + "\n\t\tSlot Path: " + getSlotPath() + "\n\t\tPoint Path:  " + getFullPointPath() );
    }


    if (isRunning())
    {
      // A new port address changes the full point path, so the duplicate check must run again.
      if (property == portAddress && getParentPoint()!=null)
      getOnyxxPointDeviceExt().pointChanged(getParentPoint());
    }
  }

  /*
  * Methods
  *********************************************************************************************
  * */
  public void writeFile() { writeFile(""); }
  /**
   * An empty argument means "write the point's current string value"; passing an explicit value
   * bypasses that lookup.
   */
  public void writeFile(String valueToWrite)
  {
    String actualValueToWrite = valueToWrite;
    if((actualValueToWrite.equals("")))
    {
      actualValueToWrite = ((BIOnyxxWritable)this).getStringValue();
    }

    // The literal text "null" is treated as no value and nothing is written; nor does a disabled
    // point (such as a duplicate) write into its channel.
    if(!"null".equals(actualValueToWrite) && getEnabled())
    {

      try
      {
        // The staggered delay runs before every file write, so the write thread is held for up to
        // 280 ms on analog paths.
        variableSleep();
        OnyxxFileAccess.FileIO(getFullPointPath(),((BIOnyxxWritable)this).getOutputFilename(), actualValueToWrite, true);
        writeOk(getWriteValue());
      }
      catch(Exception x)
      {
        // Only I/O failures mark the write failed; any other exception is traced and leaves the
        // write status as it was.
        if(x instanceof IOException )
        {
          BOnyxxNetwork.COMM_LOG.error("Write Error \n\t\tSlot Path: " + getSlotPath() + "\n\t\tPoint Path:  " + getFullPointPath(), x);
          writeFail(x.getMessage());
        }
        else
        {
          BOnyxxNetwork.COMM_LOG.trace(x.getMessage());
        }
      }
    }
  }

  public abstract void readFile();


  // delay before a write, staggered by the point's directory address
  public void variableSleep() throws Exception
  {
    String path = getFullPointPath();
    int point = getDirectoryAddress();
    int sleep = 0;

    // A port address of 0, the default, gives directory address -1 and no delay.
    if(point < 0)
    {
      return;
    }
    // Analog paths step 40 ms per address. For example, port address 3 gives directory address 2,
    // which waits 80 ms. Addresses above 7 get no analog delay.
    if(path.indexOf("a.") >= 0)
    {
      switch(point)
      {
        case 0: sleep = 0; break;
        case 1: sleep = 40; break;
        case 2: sleep = 80; break;
        case 3: sleep = 120; break;
        case 4: sleep = 160; break;
        case 5: sleep = 200; break;
        case 6: sleep = 240; break;
        case 7: sleep = 280; break;
      }
    }
    // Digital paths step 10 ms per address for 0 to 9. This check runs after the analog one, so it
    // overrides the delay for any path matching both.
    if(path.indexOf("d.") >= 0)
    {
      switch(point)
      {
        case 0: sleep = 0; break;
        case 1: sleep = 10; break;
        case 2: sleep = 20; break;
        case 3: sleep = 30; break;
        case 4: sleep = 40; break;
        case 5: sleep = 50; break;
        case 6: sleep = 60; break;
        case 7: sleep = 70; break;
        case 8: sleep = 80; break;
        case 9: sleep = 90; break;
      }
    }
    if (sleep > 0)
      Thread.sleep(sleep);
  }

  /**
   * Builds the channel path by plain concatenation. The last part is the point type's path part
   * followed by the zero-based directory address, so port address 1 ends in that part plus "0".
   */
  public String getFullPointPath()
  {
    String networkPath = getOnyxxDevice().getOnyxxNetwork().getNetworkPath();
    String devicePath = getOnyxxDevice().getDevicePath();
    String pointPath = getPointType().getPathPart() + getDirectoryAddress();
    return networkPath + devicePath + pointPath;
  }

  public void doPoll()
  {
    try
    {
      // While the device is down, faulted or disabled, the poll only rechecks the device and
      // copies its status, and no point read is issued.
      if (getOnyxxDevice().getStatus().isDown() || getOnyxxDevice().getStatus().isFault() || getOnyxxDevice().getStatus().isDisabled())
      {
        getOnyxxDevice().checkDevice();
        setStatus(getDevice().getStatus());
        return;
      }
      read(Context.NULL);
    }
    catch(Exception x)
    {
      // Any exception from the device check or the read marks this point's read as failed, rather
      // than reaching the poll scheduler.
      readFail(x.getMessage());
    }
  }

  /**
   * Converts the one-based port address to the zero-based address used in the file path.
   */
  public int getDirectoryAddress()
  { return getPortAddress() -1;}

  /*
  * PROPERTIES AND MORE!
  *********************************************************************************************
  * */

  /**
   * Slot for the {@code conversion} property.
   * @see #getConversion
   * @see #setConversion
   */
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, BFacets.make("fieldEditor", "onyxxDriver:OnyxxProxyConversionFE"));

  /**
   * Get the {@code conversion} property.
   * @see #conversion
   */
  public BProxyConversion getConversion() { return (BProxyConversion)get(conversion); }

  /**
   * Set the {@code conversion} property.
   * @see #conversion
   */
  public void setConversion(BProxyConversion v) { set(conversion, v, null); }

  /**
   * Slot for the {@code pointType} property.
   * @see #getPointType
   * @see #setPointType
   */
  public static final Property pointType = newProperty(Flags.READONLY, BPointTypeEnum.DEFAULT, null);

  /**
   * Get the {@code pointType} property.
   * @see #pointType
   */
  public BPointTypeEnum getPointType() { return (BPointTypeEnum)get(pointType); }

  /**
   * Set the {@code pointType} property.
   * @see #pointType
   */
  public void setPointType(BPointTypeEnum v) { set(pointType, v, null); }

  /**
   * Slot for the {@code portAddress} property.
   * @see #getPortAddress
   * @see #setPortAddress
   */
  public static final Property portAddress = newProperty(0, 0, null);

  /**
   * Get the {@code portAddress} property.
   * @see #portAddress
   */
  public int getPortAddress() { return getInt(portAddress); }

  /**
   * Set the {@code portAddress} property.
   * @see #portAddress
   */
  public void setPortAddress(int v) { setInt(portAddress, v, null); }

  /**
   * Slot for the {@code pollFrequency} property.
   * @see #getPollFrequency
   * @see #setPollFrequency
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

  /**
   * Get the {@code pollFrequency} property.
   * @see #pollFrequency
   */
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

  /**
   * Set the {@code pollFrequency} property.
   * @see #pollFrequency
   */
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  /**
   * Slot for the {@code raw} property.
   * @see #getRaw
   * @see #setRaw
   */
  public static final Property raw = newProperty(Flags.READONLY, 0.0, null);
  

  public double getRaw() { return getDouble(raw); }
  public void setRaw(double v) { setDouble(raw, v, null); }

  //Registry
  public static final Type TYPE = Sys.loadType(BOnyxxProxyExt.class);
}
