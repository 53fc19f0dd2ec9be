package com.callavo.onyxxDriver.point;

import javax.baja.sys.BInterface;

/**
 * A universal input that converts its raw count into the unit of its device facets.
 */
public interface BIOnyxxConvertedInput
    extends BInterface
{
  /* The raw count, or its hysteresis average, in the input's unit */
  public double convertReadValue();
}
