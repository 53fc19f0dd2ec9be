package com.tridium.niagarad.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

// This class is used to encapsulate input streams.  Data read from the
// stream is buffered in the SocketInput's inbuf, and the buffer is
// refilled from the stream whenever it is exhausted.  Once the stream
// ends or fails, readByte() and readInt() throw an IOException,
// readString() returns null and readLine() returns the data read so far.
public class SocketInput
{
  
/*
 * readByte
 * Purpose: reads the next byte from the given socket
 * Returns: the byte that was read; throws an IOException if the
 * buffer could not be refilled.
 */
  public byte readByte()
    throws IOException
  {
    if ((readOffset >= size) && !fillBuffer())
      throw new IOException("Could not fill buffer");
    return inbuf[ readOffset++ ];
  }


/*
 * readInt
 * Purpose: reads four bytes from the given socket
 * Returns: val - the integer
 */
  public int readInt()
    throws IOException
  {
    // Big-endian: the first byte read is the most significant, so bytes 0x00 0x00 0x01 0x02 give
    // 258; masking with 0xFF stops a negative byte from sign-extending into the higher bits.
    return ((readByte() & 0xFF)<<24) + ((readByte() & 0xFF)<<16) + ((readByte() & 0xFF)<<8) + ((readByte() & 0xFF)<<0);
  }

/*
 * readString
 * Purpose: reads bytes from the given socket until the delimiter 
 * is found.
 * Returns: the string that was read, or null on a read error
 */
  public String readString(char delimiter)
  {
    char ch = 0;
    StringBuffer buffer = new StringBuffer();
    try 
    {
      // The delimiter is consumed but not returned; a stream that ends before the delimiter shows
      // up discards everything read so far and yields null.
      for (ch = (char)readByte(); ch != delimiter; ch = (char)readByte())
      {
        buffer.append(ch);
      }
    } 
    catch(IOException e) 
    {
      return null;
    }
    return buffer.toString();
  }


/*
 * readLine
 * Purpose: reads bytes from the given socket until a CR/LF is
 * encountered or no more bytes can be read.  A CR not followed
 * by an LF is treated as normal data.
 * Returns: the data read
 */
  public String readLine()
  {
    char ch = 0;
    StringBuffer buffer = new StringBuffer();
    boolean done = false;
    boolean cr_pending = false;
    
    do 
    {
      try 
      {
        ch = (char)readByte();
      } 
      catch(IOException e) 
      {
        // At end of stream a pending CR is dropped and the partial line is returned, so an empty
        // string can mean either a blank line or no data.
        done = true;
      }
      
      if (!done)
      {
        // A CR is held back until the next byte is seen, so only a CR directly followed by LF ends
        // the line; "a\rb" keeps its CR as data.
        if (ch == '\r') 
        { 
          if (cr_pending)
            buffer.append('\r');
          cr_pending = true;
          continue;
        } 
        else 
        {
          if ((ch == '\n') && cr_pending) 
          {
            done = true;
          } 
        }
      }
      if (!done)
      {
        // A pending CR that turned out to be data is written out before the current byte, which
        // keeps the original order.
        if (cr_pending) 
        {
          buffer.append('\r');
          cr_pending = false;
        }
        buffer.append(ch);
      }
    } while (!done);
    
    return buffer.toString();
  }


/*
 * read
 * Purpose: reads a number of bytes from the socket until either the
 * number of bytes wished to be read has been read or no more
 * bytes can be read.
 * Returns: bytes_read - the number of bytes read
 */
  public int read(byte[] bytes, int numBytes)
  {
    return read(bytes, 0, numBytes);
  }
  
  
/*
 * read
 * Purpose: reads a number of bytes from the socket until either the
 * number of bytes wished to be read has been read or no more
 * bytes can be read.
 * Returns: bytes_read - the number of bytes read
 */
  public int read(byte[] bytes, int offset, int numBytes)
  {
    int index = 0;
    
    while (index < numBytes) 
    {
      try 
      {
        // Bytes already stored stay in the array when the stream fails part way, and the returned
        // count tells how many of them are valid.
        bytes[offset + index] = readByte();
        index++;
      } 
      catch (IOException e) 
      {
        break;
      }
    }
    return index;
  }


/*
 * available
 * Returns: the number of bytes that may be read without blocking, or
 * -1 if the stream's available() failed and there are no bytes
 * remaining from a previous read().
 */
  public int available()
  {
    // Bytes that are buffered but not yet consumed; this count is zero right after construction or
    // once the buffer has been drained.
    int avail = size - readOffset;
    int avail_ret = 0;
    
    try 
    {
      avail_ret = in.available();
    } 
    catch (IOException e) {
      avail_ret = -1;
    }
    // If in.available() threw an exception AND there is nothing
    // left in the buffer, return -1; otherwise return the number
    // of buffered bytes plus the bytes available on the stream.
    if (avail_ret == -1) 
    {
      if (avail <= 0) 
      {
        avail = -1;
      }
    } 
    else 
    {
      avail += avail_ret;
    }
    return avail;
  }



/*
 * isClosed
 * Returns: True if the socket has been closed.
 */
  public boolean isClosed()
  {
    return sock.isClosed();
  }
  
  public void setTimeout(int timeout_)
  {
    timeout = timeout_;
  }
  
  public boolean getSocketError()
  {
    return inError;
  }
  
  public Socket getSocket()
  {
    return sock;
  }
  
  public SocketInput(Socket sock_, BufferedInputStream in_)
    {
	sock = sock_;
	in = in_;
	readOffset = 0;
	size = 0;
	inError = false;
	timeout = -1;
    }
  
  //
  // protected methods
  //
  
  protected SocketInput(Socket sock_, BufferedInputStream in_, int timeout_)
    {
	sock = sock_;
	in = in_;
	readOffset = 0;
	size = 0;
	inError = false;
	timeout = timeout_;
    }
  
  protected boolean fillBuffer()
  {
    
    // A negative timeout leaves the socket's current SO_TIMEOUT as it is; zero or more is applied
    // again before every refill.
    if (timeout >= 0) 
    {
      try 
      {
        sock.setSoTimeout(timeout);
      } 
      catch (SocketException e) 
      {
        inError = true;
        return false;
      }
    }
    
    // The offset is reset before the read so that a failed refill leaves readOffset at or past
    // size, and the next readByte tries to refill again.
    readOffset = 0;
    try 
    {
      size = in.read(inbuf, 0, _IO_BUFSIZE);
    } 
    catch (IOException e)
    {
      size = 0;
      inError = true;
      return false;
    }
    
    // read() returns -1 at end of stream; a zero-byte result is also treated as an error so the
    // readers do not spin.
    if (size>0)
    {
      return true;
    } 
    else 
    {
      // end of file
      inError = true;
      return false;
    }
  }
  
  protected Socket sock;
  protected BufferedInputStream in;
  protected boolean inError;
  protected byte inbuf[] = new byte[_IO_BUFSIZE];
  protected int readOffset;
  protected int size;
  protected int timeout;
  
  public static final int _IO_BUFSIZE = 2048;
  public static final int _DEFAULT_FLUSH_RETRIES = 100;
  
}
