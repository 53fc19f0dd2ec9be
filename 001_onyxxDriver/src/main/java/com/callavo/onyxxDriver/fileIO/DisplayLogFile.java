/*
 * Reads the update log line by line when constructed and writes each line to the network log as a
 * message. If the file cannot be opened or read, it logs only a trace.
 */
package com.callavo.onyxxDriver.fileIO;

import com.callavo.onyxxDriver.BOnyxxNetwork;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows the Onyxx update log, written by the update script, in the driver's log.
 */
public class DisplayLogFile
{
  public static final String UPDATE_LOG = "/root/UpdateLog.txt";

  public DisplayLogFile()
  {
    try
    {
      BufferedReader reader = new BufferedReader(new FileReader(UPDATE_LOG));
      try
      {
        String line;
        while ((line = reader.readLine()) != null)
          BOnyxxNetwork.LOG.message("Update Log: " + line);
      }
      finally
      {
        // Closing in finally releases the file even when logging a line throws.
        reader.close();
      }
    }
    catch (IOException e)
    {
      BOnyxxNetwork.LOG.trace("Update Log could not be read", e);
    }
  }
}
