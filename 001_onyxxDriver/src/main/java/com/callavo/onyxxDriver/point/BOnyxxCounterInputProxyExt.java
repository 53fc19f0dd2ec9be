package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy extension for pulse counter inputs; the point reports the raw count.
 */
public class BOnyxxCounterInputProxyExt
    extends BOnyxxUniversalInputProxyExt
{
  /* --- Component Definition --- */
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxCounterInputProxyExt.class);

  /**
   * Init method
   */
  public BOnyxxCounterInputProxyExt()
  {
    //set the point type
    if(getPointType().equals(BPointTypeEnum.DEFAULT))
     setPointType(BPointTypeEnum.resistivePulseInput);
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();

    // This only warns. The constructor sets resistivePulseInput only while the type is still
    // DEFAULT, so a decoded type is kept and still runs.
    if (!this.getPointType().equals(BPointTypeEnum.resistivePulseInput))
      BOnyxxNetwork.LOG.warning("Point Type is not resistive pulse input");
  }
}
