package com.callavo.onyxxDriver.learn;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Preferences of an Onyxx device discovery; the network's discovery job lists the live onyxx_
 * folders under the network path.
 */
public class BOnyxxDriverDeviceDiscoveryPreferences extends BNDiscoveryPreferences{

  //////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registered type. The network's device discovery is submitted with an instance of these
   * preferences.
   */
  public static final Type TYPE = Sys.loadType(BOnyxxDriverDeviceDiscoveryPreferences.class);
}
