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
 * Converts a raw 12-bit count from a resistive input into ohms. The divider formula is limited to
 * 0 to 100000 ohms. Construction sets ohm units and the resistive point type when these are unset,
 * and start-up warns if the type is not resistive.
 */
public class BOnyxxResistiveInputProxyExt extends BOnyxxUniversalInputProxyExt  implements BIOnyxxConvertedInput
{
  //Methods
  //////////////////////////////////////////////////////////////////



  public Type getType()
  { return TYPE; }

  @Override
  public void started() throws Exception
  {
    super.started();
    if(!this.getPointType().equals(BPointTypeEnum.resistiveInput) && !this.getPointType().equals(BPointTypeEnum.resistivePulseInput))
      BOnyxxNetwork.LOG.warning("Point Type is not resistance input");
  }

  @Override
  public double convertReadValue()
  {
    float convertedValue;
    // 4095 is the top of the 12-bit count range, where the formula's denominator reaches zero.
    int UpperDigitalRange = 4095;  //Start at a max 4095 count
    float count = (float) getRaw();


    // When hysteresis is on, its value replaces the raw count as input to the formula.
    if(getHysteresis())
      count = (float)getHysteresisValue();

    // The formula is ohms = 10000 × count / (4095 − count). For example, count 2048 gives about
    // 10005 ohms, and count 3723 gives about 100080, which is clamped to 100000. A count of 4095
    // or more would divide by zero or go negative, so it maps straight to the 100000 limit.
    if(count < UpperDigitalRange) {
      convertedValue = 10000.0F * count / (UpperDigitalRange - count);
      // Lower Limit Restriction
      if(convertedValue < 0.0F)
        convertedValue = 0.0F;
      // Higher limit Restriction
      if(convertedValue > 100000.0F)
        convertedValue = 100000.0F;
    } else
      convertedValue = 100000.0F;

    return convertedValue;
  }


  //Registry
  public static final Type TYPE = Sys.loadType(BOnyxxResistiveInputProxyExt.class);

  public BOnyxxResistiveInputProxyExt()
  {
    // Forces the device facets to ohms unless ohm units are already set, replacing any other
    // facets held there.
    if (getDeviceFacets().get("units", BNull.DEFAULT) != BUnit.getUnit("ohm"))
    {
      setDeviceFacets(BFacets.makeInt(UnitDatabase.getUnit("ohm"))
      );
    }
    // Leaves a pulse or other explicitly chosen type in place and only replaces the default.
    if (getPointType().equals(BPointTypeEnum.DEFAULT))
      setPointType(BPointTypeEnum.resistiveInput);
  }

}
