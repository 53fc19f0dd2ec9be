package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;
import com.callavo.onyxxDriver.fileIO.OnyxxFileAccess;

import java.io.IOException;

import javax.baja.query.BNull;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/**
 * Proxy extension for voltage output points
 */
public class BOnyxxVoltageOutputProxyExt
    extends BOnyxxProxyExt
    implements BIOnyxxWritable
{
  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxVoltageOutputProxyExt.class);

  /**
   * Init method
   */
  public BOnyxxVoltageOutputProxyExt()
  {
    if (getDeviceFacets().get("units",BNull.DEFAULT)!=BUnit.getUnit("volt"))
      setDeviceFacets(BFacets.makeInt(UnitDatabase.getUnit("volt")));

    //set the point type
    if(getPointType().equals(BPointTypeEnum.DEFAULT))
     setPointType(BPointTypeEnum.voltageOutput);
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    
    writeFile();
  }

  @Override
  public String getOutputFilename()
  {
    return VALUE_FILENAME;
  }
  
  /**
   * Scales the write value (0 to 10 volts) to the raw output value
   */
  public String getStringValue()
  {
    String str = "" + ((BStatusNumeric)this.getWriteValue()).getNumeric();
    
    // A numeric that renders as "null" is passed through unchanged instead of being parsed.
    if (!(str.equals("null")))
    {
      double volts = Double.parseDouble(str);
      
      // check hardware range
      str = "" + ((int)(Math.max(Math.min(volts, 10), 0) * 409.5));
    }
    
    return str;
  }
  
  public void readFile()
  {
    try
    {
      variableSleep();
      
      this.setRaw(Float.parseFloat(OnyxxFileAccess.FileIO(this.getFullPointPath(), VALUE_FILENAME, "", false)));
      
      // Read-back uses the same raw-to-volts scale as the voltage input, so a written 5.0 V reads
      // back as 2047 / 409.5, about 4.999 V.
      this.readOk(new BStatusNumeric
            (BOnyxxVoltageInputProxyExt.convert(this.getRaw())));
    }

    catch (Exception e)
    {
      // Every failure marks the read failed; only IO failures also trigger a device check, while
      // parse and other errors are traced.
      if (e instanceof IOException)
      {
        BOnyxxNetwork.COMM_LOG.error("Voltage Output Read Error\n\t\tSlot Path: " + this.getSlotPath() + "\n\t\tPoint Path: " + this.getFullPointPath(), e);
        this.readFail(e.getMessage());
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
