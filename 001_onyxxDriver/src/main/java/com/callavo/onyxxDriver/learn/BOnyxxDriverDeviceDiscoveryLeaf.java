package com.callavo.onyxxDriver.learn;

import com.callavo.onyxxDriver.BOnyxxDevice;
import com.tridium.ndriver.discover.BINDiscoveryObject;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A discovered Onyxx device: one live onyxx_ folder under the network path. Added to the station
 * it becomes a BOnyxxDevice whose devicePath is the folder name with a trailing "/".
 */
public class BOnyxxDriverDeviceDiscoveryLeaf extends BComponent implements BINDiscoveryObject{

  ////////////////////////////////////////////////////////////////
  // Property "deviceName"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code deviceName} property.  The folder name,
   * followed by " ( local device )" for the local device.
   * @see #getDeviceName
   * @see #setDeviceName
   */
  public static final Property deviceName = newProperty(0, "", null);
  /**
   * Get the {@code deviceName} property.
   * @see #deviceName
   */
  public String getDeviceName() { return getString(deviceName); }
  /**
   * Set the {@code deviceName} property.
   * @see #deviceName
   */
  public void setDeviceName(String v) { setString(deviceName, v, null); }

  //////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnyxxDriverDeviceDiscoveryLeaf.class);

  /** The folder name, without the local device mark */
  public String getDiscoveryName() {
    String name = getDeviceName();
    // Cuts at the first space, which drops the local device mark. For example, "onyxx_1a2b3c (
    // local device )" gives "onyxx_1a2b3c". A name with no space is returned whole.
    int i = name.indexOf(' ');
    return i < 0 ? name : name.substring(0, i);
  }

  /**
   * A discovered device can only be added as a BOnyxxDevice.
   */
  public Type[] getValidDatabaseTypes() { return new Type[] { BOnyxxDevice.TYPE }; }

  /**
   * Writes the path in the form "name/". isExisting compares against the same form, so the two
   * must change together.
   */
  public void updateTarget(BComponent target) {
    ((BOnyxxDevice)target).setDevicePath(getDiscoveryName() + '/');
  }

  public boolean isExisting(BComponent target) {
    return target instanceof BOnyxxDevice && ((BOnyxxDevice)target).getDevicePath().equals(getDiscoveryName() + '/');
  }
}
