package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy extension for boolean inputs on a universal channel. The raw count (or its hysteresis
 * average) is compared with booleanThreshold: resistive inputs are on below it, voltage and
 * current inputs above it.
 */
public class BOnyxxBooleanInputProxyExt
    extends BOnyxxUniversalInputProxyExt
{
  /* --- Component Properties --- */
  /* The raw count (0 to 4095) where the input switches */
  public static final Property booleanThreshold = newProperty(0, 2048.0, null);

  /* --- Component Accessors --- */
  public double getBooleanThreshold() { return getDouble(booleanThreshold); }
  /**
   * With the default 2048, a resistive input is on at 2047 and off at 2048. A voltage input is off
   * at 2048 and on at 2049.
   */
  public void setBooleanThreshold(double v) { setDouble(booleanThreshold, v, null); }

  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxBooleanInputProxyExt.class);

  @Override
  public void started()
    throws Exception
  {
    super.started();

    // This only warns. The proxy still runs with the type it has; for example, resistiveInput is
    // still on below the threshold.
    if (!this.getPointType().isBooleanInput())
      BOnyxxNetwork.LOG.warning("Point Type is not boolean input");
  }
}
