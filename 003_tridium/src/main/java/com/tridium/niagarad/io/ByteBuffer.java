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
    return out.toByteArray();
  }

  private ByteArrayOutputStream out = new ByteArrayOutputStream();
}
