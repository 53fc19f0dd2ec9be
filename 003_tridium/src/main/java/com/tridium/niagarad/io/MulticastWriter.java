package com.tridium.niagarad.io;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

public class MulticastWriter
    extends Writer
{
  /**
   * Every operation loops over the list while holding this lock, so a writer added during a write
   * waits until that write is done.
   */
  private final Object writersMonitor = new Object(); // guards list of writers

/*
 * constructor
 * Purpose: constructs the writers list and adds an optional
 * initial entry.
 */
  public MulticastWriter()
  {
    writers = new LinkedList();
  }
  
  public MulticastWriter(Writer w)
  {
    writers = new LinkedList();
    addWriter(w);
  }
  
/*
 * addWriter
 * Purpose: adds a new writer to the list.
 */
  public void addWriter(Writer w)
  {
    synchronized (writersMonitor)
    {
      writers.add(w);
    }
  }

/*
 * close
 * Purpose: closes all writers in the list.
 */
  public void close()
    throws IOException
  {
    synchronized (writersMonitor)
    {
      // If one writer throws, the writers after it are not closed or flushed, and the exception
      // reaches the caller.
      for (int i = 0; i < writers.size(); i++)
        ((Writer)writers.get(i)).close();
    }
  }

/*
 * flush
 * Purpose: flushes all writers in the list.
 */
  public void flush()
    throws IOException
  {
    synchronized (writersMonitor)
    {
      for (int i = 0; i < writers.size(); i++)
        ((Writer)writers.get(i)).flush();
    }
  }
  
/*
 * write
 * Purpose: writes the characters to all the writers in the list.
 */
  public void write(char[] cbuf, int off, int len)
    throws IOException
  {
    synchronized (writersMonitor)
    {
      // Each writer gets the same range in order; an exception from one means the writers after it
      // miss this data.
      for (int i = 0; i < writers.size(); i++)
        ((Writer)writers.get(i)).write(cbuf, off, len);
    }
  }

  private LinkedList writers = null;
}
