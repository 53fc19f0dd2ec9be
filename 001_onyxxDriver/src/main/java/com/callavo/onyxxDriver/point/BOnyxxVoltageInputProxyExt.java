package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;

import javax.baja.query.BNull;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/**
 * Proxy extension for voltage input points
 */
public class BOnyxxVoltageInputProxyExt
    extends BOnyxxUniversalInputProxyExt
    implements BIOnyxxConvertedInput
{
  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxVoltageInputProxyExt.class);

  /**
   * Init method
   */
  public BOnyxxVoltageInputProxyExt()
  {
    // Forces volt units into the device facets unless they already carry them.
    if (getDeviceFacets().get("units",BNull.DEFAULT)!=BUnit.getUnit("volt"))
      setDeviceFacets(BFacets.makeInt(UnitDatabase.getUnit("volt")));
    
    //set the point type
    if(getPointType().equals(BPointTypeEnum.DEFAULT))
     setPointType(BPointTypeEnum.voltageInput);
    
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    
    if (!this.getPointType().equals(BPointTypeEnum.voltageInput))
      BOnyxxNetwork.LOG.warning("Point Type is not voltage input");
  }

  // Converts the raw value into volts
  public double convertReadValue()
  {
    // Uses the averaged raw value when hysteresis is enabled, otherwise the latest raw reading.
    if (this.getHysteresis())
    {
      return convert(this.getHysteresisValue());
    }
    else
    {
      return convert(this.getRaw());
    }
  }
  
  // Static convert method used in both BOnyxxVoltageInputProxyExt and
  // BOnyxxVoltageOutputProxyExt to enforce correct conversion calculation
  static double convert(double raw)
  {
    // Maps the 0 to 4095 raw range onto 0 to 10 volts; e.g. raw 2047.5 gives 5.0 V and raw 4095
    // gives 10.0 V.
    return (float)(raw)/409.5F;
  }
}
