package com.tridium.niagarad.file;

import com.tridium.niagarad.log.Log;
import com.tridium.niagarad.log.MessageBundle;
import com.tridium.niagarad.util.ByteArrayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * HeapCachedFileStoreElement is an implementation of FileStoreElement
 * that stores the data in the Java heap.
 */
public class HeapCachedFileStoreElement extends FileStoreElement {

  /**
   * Create a HeapCachedFileStoreElement instance that will write data to the heap.
   * @param destPath path to the file to create and write to on the file system
   * @param size size of the file data
   */
  public HeapCachedFileStoreElement(String destPath, int size) {
    super(destPath, size);
    // The whole file is allocated up front from the declared size, so write can only fill it and
    // never grow it.
    buf = new byte[size];
    ByteArrayUtil.memset(buf, (byte)0);
  }

  /**
   * Write data to the heap.
   * @param pData array to be written to heap.
   * @param dataSize size of the array to be written.
   * @param log Log for reporting errors.
   */
  public int write(byte[] pData, int dataSize, Log log) {
    StringBuffer sb = new StringBuffer();
    if (buf == null) {
      sb.append("HeapCachedFileStoreElement::write error (").append(destPath).append("), attempt to write to closed transaction");
      log.error(sb.toString());
      abort(log);
      return -1;
    }
    // A write past the declared size discards the whole cache, and buf becomes null, so every
    // later write is rejected as a closed transaction.
    if (nWritten + dataSize > size) {
      sb.append("HeapCachedFileStoreElement::write error (").append(destPath).append("), buffer overrun");
      log.error(sb.toString());
      abort(log);
      return -1;
    }
    System.arraycopy(pData, 0, buf, nWritten, dataSize);
    nWritten += dataSize;
    return dataSize;
  }

  /**
   * Write data from the allocated heap to a file on the file system.
   * @return <b>true</b> if the data in the heap is correctly committed to the
   * file system; otherwise <b>false</b>.
   */
  public boolean commit(Log log) {
    StringBuffer sb = new StringBuffer();

    // A short transfer is rejected, so a partially received file never reaches disk.
    if (nWritten != size) {
      sb.append("HeapCachedFileStoreElement::commit error (").append(destPath).append("), written != size");
      log.error(sb.toString());
      abort(log);
      return false;
    }

    // check that we can actually open the destination file for writing
    FileOutputStream fout = null;
    try {
      File f = new File(destPath);
      // Opening the stream truncates any existing file at destPath, even when the later write
      // fails.
      fout = new FileOutputStream(f);
    } catch (Exception ex) {
      sb.append("HeapCachedFileStoreElement::commit error (").append(destPath).append("), invalid file");
      log.error(sb.toString());
      abort(log);
      return false;
    }

    try {
      fout.write(buf);
      fout.flush();
    } catch (IOException ioe) {
      sb.append("HeapCachedFileStoreElement::commit error (").append(destPath).append("), could not write");
      log.error(sb.toString());
      abort(log);
      return false;
    } finally {
      try {
        // The stream is closed on both the success path and the failure path.
        fout.close();
      } catch (Exception ignored) {
      }
    }

    sb.append("FileStore: wrote '").append(destPath).append("'");
    log.message(new MessageBundle("platform", "FileStore.fileWritten",
      destPath, sb.toString()));

    // release the cached data
    if (buf != null) {
      // Releasing buf means a second commit fails the size check only if nWritten differs;
      // otherwise it throws on the null buffer.
      buf = null;
    }

    return true;
  }

  /**
   * Write operation failed.
   * <pre>
   * This method will de-allocate the stored data; the destination
   * file on the file system is left untouched.
   * </pre>
   */
  public boolean abort(Log log) {
    StringBuffer sb = new StringBuffer();
    if (buf != null) {
      sb.append("HeapCachedFileStoreElement::abort destPath = ").append(destPath);
      log.trace(sb.toString());
      buf = null;
      return true;
    }
    sb.append("HeapCachedFileStoreElement::abort no-op ").append(destPath);
    log.trace(sb.toString());
    return false;
  }

  public int getHeapCacheSize() {
    return getSize();
  }

  /**
   * Verify if there is sufficient cache storage.
   * @return <b>true</b> if there is sufficient contiguous
   * space available to hold file being transfered.
   */
  public static boolean isCacheStorageAvailable(int fileSize) {
    try {
      // This probes the heap with a real allocation of fileSize bytes; a true result does not
      // reserve that memory for later.
      byte[] temp = new byte[fileSize];
      return true;
    } catch (OutOfMemoryError e) {
      return false;
    }
  }

  private byte[] buf;
}
