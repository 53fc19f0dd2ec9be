package com.callavo.onyxxDriver;

import javax.baja.driver.ping.BPingMonitor;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ping monitor whose ping frequency is kept fixed at ten seconds.
 */
public class BOnyxxPingMonitor extends BPingMonitor{

  ////////////////////////////////////////////////////////////////
  // Property "pingFrequency"
  ////////////////////////////////////////////////////////////////
  /**
   * The delay time between pings
   * @see #getPingFrequency
   * @see #setPingFrequency
   */
  public static final Property pingFrequency = newProperty(Flags.READONLY, BRelTime.make(10000L), null);
  /**
   * Get the {@code pingFrequency} property.
   * @see #pingFrequency
   */
  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }
  /**
   * Set the {@code pingFrequency} property.
   * @see #pingFrequency
   */
  public void setPingFrequency(BRelTime v) { set(pingFrequency, v, null); }

  //////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxPingMonitor.class);

  /**
   * Ensure ping frequency never changes
   */
  public void changed(Property property, Context context) {
    if (!isRunning() || context == Context.decoding) return;
      if (property == pingFrequency)
      {
      	// Any change made while running is set back to 10000 ms. The second changed event this
      	// triggers sets the same value again.
      	setPingFrequency(BRelTime.make(10000L));
  			BOnyxxNetwork.COMM_LOG.message("Ping Frequency cannot be modified from 10 seconds");
      }
    }
}
