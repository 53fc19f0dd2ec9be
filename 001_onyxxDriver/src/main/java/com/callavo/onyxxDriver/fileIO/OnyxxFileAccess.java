package com.callavo.onyxxDriver.fileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and writes the one-line files of the Onyxx board file system (value, mode, ping_status,
 * platform/version).
 */
public class OnyxxFileAccess
{
  /**
   * Reads fileName in dirPath and returns its text without the line end, or, when write is set,
   * writes value as the whole file and returns it. The file is found with java.io.File(dir, name),
   * so dirPath may or may not end in "/". A missing folder or file throws an IOException.
   */
  public static String FileIO(String dirPath, String fileName, String value, boolean write)
    throws IOException
  {
    File f = new File(dirPath, fileName);
    // Checked first so that a write to a missing file fails instead of FileWriter creating the
    // file.
    if (!f.isFile())
      throw new FileNotFoundException(f.getPath());

    if (write)
    {
      FileWriter writer = new FileWriter(f);
      try
      {
        // Replaces the whole file with value and adds no line end.
        writer.write(value);
      }
      finally
      {
        writer.close();
      }
      return value;
    }

    BufferedReader reader = new BufferedReader(new FileReader(f));
    try
    {
      String line = reader.readLine();
      // An empty file reads as "" rather than null. A caller that parses it as a number then
      // fails.
      return line == null ? "" : line.trim();
    }
    finally
    {
      reader.close();
    }
  }
}
