package com.callavo.onyxxDriver.message;

import com.callavo.onyxxDriver.point.BOnyxxProxyExt;

/**
 * Read request of a polled point: the proxy reads its value file.
 */
public class BOnyxxDriverPointReadRequest
{
  /**
   * All reading, status and fault handling is done by the proxy's readFile.
   */
  public static void READ(BOnyxxProxyExt ext)
  {
    ext.readFile();
  }
}
