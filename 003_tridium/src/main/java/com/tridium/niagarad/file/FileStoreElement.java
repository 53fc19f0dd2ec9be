package com.tridium.niagarad.file;

import com.tridium.niagarad.log.Log;

/**
 * One file of a file transfer: data is written to it, then it is committed to the file system
 * or aborted.
 */
public abstract class FileStoreElement {

  /**
   * Leaves destPath null and size, nWritten and sizeDelta at 0.
   */
  protected FileStoreElement() {
  }

  /**
   * @param destPath path of the file on the file system
   * @param size size of the file data
   */
  protected FileStoreElement(String destPath, int size) {
    this.destPath = destPath;
    this.size = size;
    // sizeDelta starts at the full size, as if the file were new.
    this.sizeDelta = size;
  }

  public int getSize() {
    return size;
  }

  /**
   * Writes dataSize bytes of data; returns the count written or -1.
   */
  public abstract int write(byte[] data, int dataSize, Log log);

  public abstract boolean commit(Log log);

  public abstract boolean abort(Log log);

  /** path of the file on the file system */
  protected String destPath;
  /** size of the file data */
  protected int size;
  /** bytes written so far */
  protected int nWritten;
  /** change in disk use when committed */
  protected int sizeDelta;
}
