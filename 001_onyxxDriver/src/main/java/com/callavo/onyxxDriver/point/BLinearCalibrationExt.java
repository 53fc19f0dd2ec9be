package com.callavo.onyxxDriver.point;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Linear calibration of a numeric point: value * scale + offset, worked out in the unit the
 * extension was made with (volt, ohm or celsius), whatever unit the point shows.
 */
public class BLinearCalibrationExt extends BPointExtension
{
  /**
   * Slot for the {@code units} property.  The unit scale and
   * offset apply in.
   * @see #getUnits
   * @see #setUnits
   */
  public static final Property units = newProperty(0, BUnit.NULL, null);

  /**
   * Get the {@code units} property.
   * @see #units
   */
  public BUnit getUnits() { return (BUnit)get(units); }

  /**
   * Set the {@code units} property.
   * @see #units
   */
  public void setUnits(BUnit v) { set(units, v, null); }

  /**
   * Slot for the {@code scale} property.
   * @see #getScale
   * @see #setScale
   */
  public static final Property scale = newProperty(0, 1.0, null);

  /**
   * Get the {@code scale} property.
   * @see #scale
   */
  public double getScale() { return getDouble(scale); }

  /**
   * Set the {@code scale} property.
   * @see #scale
   */
  public void setScale(double v) { setDouble(scale, v, null); }

  /**
   * Slot for the {@code offset} property.
   * @see #getOffset
   * @see #setOffset
   */
  public static final Property offset = newProperty(0, 0.0, null);

  /**
   * Get the {@code offset} property.
   * @see #offset
   */
  public double getOffset() { return getDouble(offset); }

  /**
   * Set the {@code offset} property.
   * @see #offset
   */
  public void setOffset(double v) { setDouble(offset, v, null); }

  public Type getType()
  { return TYPE; }

  //Registry
  public static final Type TYPE = Sys.loadType(BLinearCalibrationExt.class);

  /**
   * No-argument constructor for the framework to create and decode the extension; units stay
   * BUnit.NULL.
   */
  public BLinearCalibrationExt() {}

  /**
   * The units fix where scale and offset apply. Changing them later changes the meaning of the
   * saved scale and offset.
   */
  public BLinearCalibrationExt(BUnit units)
  {
    setUnits(units);
  }

  /**
   * Brings the point's value into the calibration unit, scales and offsets it there, and brings
   * it back into the point's unit.
   */
  public void onExecute(BStatusValue out, Context cx)
  {
    // Boolean and other non-numeric values pass through unchanged.
    if (!(out instanceof BStatusNumeric)) return;
    BStatusNumeric num = (BStatusNumeric)out;
    // A point without a units facet gives BUnit.NULL.
    BUnit pointUnits = (BUnit)getPointFacets().get("units", BUnit.NULL);
    // Example: the point shows millivolts and the units are volts, with scale 2 and offset 1. 5001
    // mV becomes 5.001 V, then 11.002 V, and is shown as 11002 mV.
    double value = pointUnits.convertTo(getUnits(), num.getValue());
    num.setValue(getUnits().convertTo(pointUnits, value * getScale() + getOffset()));
  }
}
