package com.tridium.niagarad.file;

import com.tridium.niagarad.log.Log;
import com.tridium.niagarad.log.MessageBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * UncachedFileStoreElement is an implementation of FileStoreElement
 * that does not require RAM storage and writes directly to the file system.
 */
public class UncachedFileStoreElement extends FileStoreElement {

  /**
   * Create an UncachedFileStoreElement.
   * @param destPath full path to a file name on the file system that will be created.
   * @param size size of the data that will be stored at the path passed.
   */
  public UncachedFileStoreElement(String destPath, int size) {
    super(destPath, size);

    // The file is created and opened at construction time, so the target exists even if the
    // transfer is later aborted.
    File f = new File(destPath);
    try {
      f.createNewFile();
      fout = new FileOutputStream(f);
    } catch (FileNotFoundException e) {
      // the file could not be opened; fout stays null
    } catch (IOException e) {
      // the file could not be created; fout stays null
    }
  }

  /**
   * Write data to a file.
   * @param data data to be written.
   * @param dataSize data size.
   * @param log <code>Log</code> to receive status from write operation.
   * @return amount of bytes written.
   */
  public int write(byte[] data, int dataSize, Log log) {
    // If the open failed in the constructor, fout is null and nothing is written.
    if (fout == null)
      return -1;
    try {
      fout.write(data, 0, dataSize);
      fout.flush();
    } catch (IOException ioex) {
      return -1;
    }
    return dataSize;
  }

  /**
   * Commit the write.
   */
  public boolean commit(Log log) {
    // A file that could not be opened was never written.
    if (fout == null)
      return false;
    // The data is already on disk, so commit only closes the stream, and it reports success even
    // if that close failed.
    close();
    // Log the written file.
    StringBuffer sb = new StringBuffer();
    sb.append("FileStore: wrote '").append(destPath).append("'");
    log.message(new MessageBundle("platform", "FileStore.fileWritten",
            destPath, sb.toString()));
    return true;
  }

  /**
   * Abort the write operation.
   */
  public boolean abort(Log log) {
    log.trace("UncachedFileStoreElement::abort");
    // The partly written file is left on disk; abort only closes the stream.
    close();
    return false;
  }

  public void close() {
    if (fout != null) {
      try {
        fout.flush();
        fout.close();
      } catch (IOException ioex) {
        // ignore; no way to recover
      }
      // Nulling fout makes a repeated close a no-op.
      fout = null;
    }
  }

  private FileOutputStream fout;
}
