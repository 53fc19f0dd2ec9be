package com.callavo.onyxxDriver.point;

import javax.baja.sys.BInterface;

/**
 * A proxy that writes a file of its point folder: the file name and the text to write.
 */
public interface BIOnyxxWritable
    extends BInterface
{
  /* The file written in the point folder */
  public String getOutputFilename();

  /* The text written to that file; "null" means nothing is written */
  public String getStringValue();
}
