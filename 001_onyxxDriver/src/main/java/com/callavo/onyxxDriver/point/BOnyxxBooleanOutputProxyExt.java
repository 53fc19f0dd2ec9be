package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;
import com.callavo.onyxxDriver.fileIO.OnyxxFileAccess;

import java.io.IOException;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy extension for boolean output points; the value file holds "1" (on) or "0" (off).
 */
public class BOnyxxBooleanOutputProxyExt
    extends BOnyxxProxyExt
    implements BIOnyxxWritable
{
  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxBooleanOutputProxyExt.class);

  /**
   * Init method
   */
  public BOnyxxBooleanOutputProxyExt()
  {
    //set the point type
    if(getPointType().equals(BPointTypeEnum.DEFAULT))
     setPointType(BPointTypeEnum.booleanOutput);
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();

    // Writes the current write value as soon as the proxy starts, so the output file follows the
    // point from the start.
    writeFile();
  }

  @Override
  public String getOutputFilename()
  {
    return VALUE_FILENAME;
  }

  /**
   * The write value as the text of the value file
   */
  public String getStringValue()
  {
    // Assumes the write value is boolean; any other status value throws ClassCastException.
    return ((BStatusBoolean)this.getWriteValue()).getValue() ? "1" : "0";
  }

  public void readFile()
  {
    try
    {
      variableSleep();

      // An empty or non-numeric file throws NumberFormatException. That is handled below as a read
      // failure without a device check.
      this.setRaw(Float.parseFloat(OnyxxFileAccess.FileIO(this.getFullPointPath(), VALUE_FILENAME, "", false)));

      // Any count other than 0 reads back as on.
      this.readOk(new BStatusBoolean(this.getRaw() != 0));
    }

    catch (Exception e)
    {
      // Every failure marks the read failed; only IO failures also trigger a device check.
      if (e instanceof IOException)
      {
        BOnyxxNetwork.COMM_LOG.error("Boolean Output Read Error\n\t\tSlot Path: " + this.getSlotPath() + "\n\t\tPoint Path: " + this.getFullPointPath(), e);
        this.readFail(e.getMessage());
        // Runs after readFail, so the point's fault is already set when the device is checked.
        getOnyxxDevice().checkDevice();
      }
      else
      {
          BOnyxxNetwork.COMM_LOG.trace(e.getMessage());
          this.readFail(e.getMessage());
      }
    }
  }
}
