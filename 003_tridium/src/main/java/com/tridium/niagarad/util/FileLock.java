package com.tridium.niagarad.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A lock on a file held across processes, through a lock of the file "name.lock" beside it.
 */
public class FileLock {

  /**
   * Takes the lock, trying again every 50 ms until timeout ms have passed; then throws
   * IOException.
   */
  public static FileLock lock(File file, int timeout) throws IOException {
    RandomAccessFile raf = new RandomAccessFile(new File(file.getPath() + ".lock"), "rw");
    long end = System.currentTimeMillis() + timeout;
    for (;;) {
      java.nio.channels.FileLock l = null;
      try {
        l = raf.getChannel().tryLock();
      } catch (java.nio.channels.OverlappingFileLockException e) {
        // held by this process
      }
      if (l != null)
        return new FileLock(raf, l);
      if (System.currentTimeMillis() >= end) {
        raf.close();
        throw new IOException("cannot lock " + file + " within " + timeout + " ms");
      }
      try { Thread.sleep(50); } catch (InterruptedException e) { }
    }
  }

  public void unlock() throws IOException {
    lock.release();
    raf.close();
  }

  private FileLock(RandomAccessFile raf, java.nio.channels.FileLock lock) {
    this.raf = raf;
    this.lock = lock;
  }

  private RandomAccessFile raf;
  private java.nio.channels.FileLock lock;
}
