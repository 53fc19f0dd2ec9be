package com.callavo.onyxxDriver.fileIO;

import com.callavo.onyxxDriver.BOnyxxNetwork;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Collision arbitration of the CAN bus. The network turns it on before polling resumes and off
 * after polling stops.
 */
public class BOnyxxCollisionArbitrationFeatures extends BComponent{

  ////////////////////////////////////////////////////////////////
  // Property "enabled"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);
  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxCollisionArbitrationFeatures.class);

  /**
   * Called on every property change; super runs first so the framework's own change handling
   * always runs.
   */
  public void changed(Property property, Context context) {
    super.changed(property, context);
    // Logs only live changes: nothing while the component is not running, and nothing while its
    // properties are decoded from the saved station. Loading a station therefore leaves the log
    // quiet.
    if (!isRunning() || context == Context.decoding) return;
    if (property == enabled)
      BOnyxxNetwork.COMM_LOG.trace("Collision Arbitration " + (getEnabled() ? "enabled" : "disabled"));
  }
}
