package com.callavo.onyxxDriver.message;

import com.callavo.onyxxDriver.point.BIOnyxxWritable;
import com.callavo.onyxxDriver.point.BOnyxxProxyExt;

/**
 * Write request of a writable point: the proxy writes its current value to its output file.
 */
public class BOnyxxDriverPointWriteRequest
{
  /**
   * w must also be a BOnyxxProxyExt, or the cast throws.
   */
  public static void WRITE(BIOnyxxWritable w)
  {
    ((BOnyxxProxyExt)w).writeFile();
  }
}
