package com.callavo.onyxxDriver.learn;

import com.callavo.onyxxDriver.enums.BIoTypeEnum;
import com.callavo.onyxxDriver.point.BOnyxxProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A discovered channel of an Onyxx device: its IO kind and its 1-based port address.
 */
public class BOnyxxPointEntry extends BComponent
{
  /**
   * Slot for the {@code pointType} property.
   * @see #getPointType
   * @see #setPointType
   */
  public static final Property pointType = newProperty(0, BIoTypeEnum.DEFAULT, null);

  /**
   * Get the {@code pointType} property.
   * @see #pointType
   */
  public BIoTypeEnum getPointType() { return (BIoTypeEnum)get(pointType); }

  /**
   * Set the {@code pointType} property.
   * @see #pointType
   */
  public void setPointType(BIoTypeEnum v) { set(pointType, v, null); }

  /**
   * Slot for the {@code address} property.
   * @see #getAddress
   * @see #setAddress
   */
  public static final Property address = newProperty(0, 0, null);

  /**
   * Get the {@code address} property.
   * @see #address
   */
  public int getAddress() { return getInt(address); }

  /**
   * Set the {@code address} property.
   * @see #address
   */
  public void setAddress(int v) { setInt(address, v, null); }

  public Type getType()
  { return TYPE; }

  //Registry
  public static final Type TYPE = Sys.loadType(BOnyxxPointEntry.class);

  /**
   * True if the component is a point of the same IO kind on the same port address.
   */
  public boolean is(BComponent c)
  {
    // The casts are unchecked: c must be a control point whose proxy is a BOnyxxProxyExt, or a
    // ClassCastException follows.
    BOnyxxProxyExt ext = (BOnyxxProxyExt)((BControlPoint)c).getProxyExt();
    // The proxy's point type is reduced to its IO kind. For example, a voltage input on port 1
    // matches the universalInput entry at address 1, but not the booleanOutput entry at address 1.
    return ext.getPortAddress() == getAddress() && ext.getPointType().getIoType() == getPointType();
  }
}
