package com.tridium.niagarad.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * A growable in-memory byte buffer.
 */
public class ByteBuffer
{
  public OutputStream getOutputStream()
  {
    return out;
  }

  public byte[] toByteArray()
  {
    // Each call returns a new copy of the content.
    return out.toByteArray();
  }

  /**
   * Returns the content; the same bytes as toByteArray().
   */
  public byte[] getBytes()
  {
    return out.toByteArray();
  }

  /**
   * Appends the whole array.
   */
  public void write(byte[] b)
  {
    out.write(b, 0, b.length);
  }

  /**
   * Appends each char of the string as one byte.
   */
  public void writeBytes(String s)
  {
    // Keeps the low 8 bits of each char: 'é' (0xE9) gives byte 0xE9, and '€' (0x20AC) gives 0xAC.
    for (int i = 0; i < s.length(); i++)
      out.write(s.charAt(i));
  }

  private ByteArrayOutputStream out = new ByteArrayOutputStream();
}
