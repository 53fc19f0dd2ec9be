package com.tridium.niagarad.util;

public class ByteArrayUtil {

  /**
   * Reads four bytes at offset as a big-endian int, most significant byte first.
   */
  public static int readInt(byte[] buf, int offset) {
    return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) |
           ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
  }

  public static void memset(byte[] buf, byte value) {
    java.util.Arrays.fill(buf, value);
  }
}
