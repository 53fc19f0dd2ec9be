package com.tridium.niagarad.io;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class SocketInputTest
{
  /**
   * A refill that fails (here a read timeout) yields no data; the next refill gives the
   * stream's next bytes, not the ones already read.
   */
  @Test public void failedRefillReturnsNoOldBytes() throws Exception
  {
    InputStream stream = new InputStream()
    {
      int call;
      public int read() { return -1; }
      public int read(byte[] b, int off, int len) throws IOException
      {
        // The second read call throws, so the reads give 'a', then nothing, then 'b' on the third
        // call.
        if (++call == 2)
          throw new SocketTimeoutException("timeout");
        b[off] = (byte)(call == 1 ? 'a' : 'b');
        return 1;
      }
    };
    SocketInput sin = new SocketInput(null, new BufferedInputStream(stream));
    assertEquals('a', sin.readByte());
    try
    {
      sin.readByte();
      fail("the timed-out read gave a byte");
    }
    catch (IOException e) { }
    // Getting 'a' again here would mean the failed refill had left the old buffer contents in
    // place.
    assertEquals('b', sin.readByte());
  }
}
