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
 * Proxy extension for current input points
 */
public class BOnyxxCurrentInputProxyExt
    extends BOnyxxUniversalInputProxyExt
    implements BIOnyxxConvertedInput
{
  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxCurrentInputProxyExt.class);

  /**
   * Init method
   */
  public BOnyxxCurrentInputProxyExt()
  {
    // Any other units facet is replaced with milliampere, the unit convertReadValue returns.
    if (getDeviceFacets().get("units",BNull.DEFAULT)!=BUnit.getUnit("milliampere"))
      setDeviceFacets(BFacets.makeInt(UnitDatabase.getUnit("milliampere")));

    //set the point type
    if(getPointType().equals(BPointTypeEnum.DEFAULT))
     setPointType(BPointTypeEnum.currentInput);
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();

    // This only warns; a point of another type still runs with the milliampere conversion.
    if (!this.getPointType().equals(BPointTypeEnum.currentInput))
      BOnyxxNetwork.LOG.warning("Point Type is not current input");
  }

  // Converts the raw value into milliamperes
  public double convertReadValue()
  {
    // Uses the averaged raw value when hysteresis is enabled, otherwise the latest raw reading.
    if (this.getHysteresis())
      return convert(this.getHysteresisValue());
    else
      return convert(this.getRaw());
  }

  /**
   * The raw value is cast to float first, so the result has float precision. Raw 4095 gives
   * exactly 20.0 mA.
   */
  static double convert(double raw)
  {
    // Maps the 0 to 4095 raw range onto 0 to 20 mA; e.g. raw 2047.5 gives 10.0 mA.
    return (float)(raw)/204.75F;
  }
}
