package com.tridium.niagarad.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * The FileUtil class provides utility methods for streams and files.
 */
public class FileUtil {

  /**
   * Copy everything in until its end to out. Neither stream is closed.
   */
  public static void pipe(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1)
      out.write(buf, 0, n);
  }

  /**
   * Return the CRC-32 of the file's content.
   */
  public static long getCrc(File f) throws IOException {
    CRC32 crc = new CRC32();
    InputStream in = new FileInputStream(f);
    try {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) != -1)
        crc.update(buf, 0, n);
    } finally {
      in.close();
    }
    return crc.getValue();
  }
}
