package com.tridium.niagarad.io;

import com.tridium.niagarad.log.FilteredLog;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A ring buffer holding the last capacity bytes of a program's output.  Readers stream what it
 * holds to a socket and may follow new output as it is written.
 */
public class OutputBuffer
{
  public OutputBuffer(int capacity)
  {
    this(capacity, null);
  }

  /**
   * The filter, when given, gets an error when streaming to a client fails.
   */
  public OutputBuffer(int capacity, FilteredLog flog)
  {
    buf = new byte[capacity];
    this.flog = flog;
  }

  /**
   * Appends len bytes of b, dropping the oldest bytes when full, and wakes followers.
   */
  protected void writeBuffer(byte[] b, int len)
  {
    synchronized(outputMonitor)
    {
      for (int i = 0; i < len; i++)
        buf[(int)((written + i) % buf.length)] = b[i];
      written += len;
      outputMonitor.notifyAll();
    }
  }

  /**
   * Appends the text, and a newline when it does not end in one.
   */
  public void printf(byte[] b)
  {
    // The lock is held across both writes, so no other output lands between the text and its
    // newline.
    synchronized(outputMonitor)
    {
      writeBuffer(b, b.length);
      if (b.length == 0 || b[b.length-1] != '\n')
        writeBuffer(NEWLINE, 1);
    }
  }

  /**
   * Drops everything held.
   */
  public void clear()
  {
    synchronized(outputMonitor)
    {
      // A following reader now has pos > written and stops.
      written = 0;
      lastSent = 0;
    }
  }

  /**
   * Returns a stream whose bytes go into this buffer, for the output of a child process.
   */
  public OutputStream getWriteHandle()
    throws IOException
  {
    return new OutputStream()
    {
      // Takes the low 8 bits of b.
      public void write(int b) { writeBuffer(new byte[] { (byte)b }, 1); }
      public void write(byte[] b, int off, int len)
      {
        // The slice is copied because writeBuffer reads from index 0.
        byte[] c = new byte[len];
        System.arraycopy(b, off, c, 0, len);
        writeBuffer(c, len);
      }
    };
  }

  /**
   * Sends the buffer's contents to out.  With updatesOnly, only what was written since the end of
   * the previous stream without follow is sent (what is still held of it); otherwise all that is
   * held.  With follow, it then keeps sending new output as it comes, until the client goes, the
   * thread is interrupted or the buffer is cleared.
   */
  public void streamBufferContents(SocketOutput out, boolean follow, boolean updatesOnly)
  {
    long pos;
    synchronized(outputMonitor)
    {
      pos = updatesOnly ? lastSent : 0;
    }
    for (;;)
    {
      byte[] chunk;
      synchronized(outputMonitor)
      {
        try
        {
          // Without follow this never waits; a follower sleeps until writeBuffer notifies it.
          while (follow && pos == written)
            outputMonitor.wait();
        }
        catch (InterruptedException e)
        {
          return;
        }
        // pos past written means clear ran since the last read, so the stream ends.
        if (pos > written)
          return;
        // Skips bytes already overwritten: with capacity 4, pos 1 and written 7, reading starts at
        // 3.
        pos = Math.max(pos, written - buf.length);
        // A chunk is at most capacity bytes, so the cast to int cannot overflow.
        chunk = new byte[(int)(written - pos)];
        for (int i = 0; i < chunk.length; i++)
          chunk[i] = buf[(int)((pos + i) % buf.length)];
        pos = written;
        // Only a stream without follow moves lastSent, so a follower does not change what the next
        // updatesOnly call sends.
        if (!follow)
          lastSent = written;
      }
      // The socket write happens outside the lock, so a slow client does not block writers.
      if (chunk.length > 0 && (!out.write(chunk, chunk.length) || !out.flush()))
      {
        if (flog != null)
          flog.trace("output: stream ended, client gone: " + out.getSocket());
        return;
      }
      if (!follow)
        return;
    }
  }

  protected final Object outputMonitor = new Object();
  private byte[] buf;
  private long written;
  private long lastSent;
  private FilteredLog flog;
  private static final byte[] NEWLINE = { '\n' };
}
