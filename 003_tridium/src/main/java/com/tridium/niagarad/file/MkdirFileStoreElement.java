package com.tridium.niagarad.file;

import com.tridium.niagarad.log.Log;

import java.io.File;

/**
 * MkdirFileStoreElement stages the making of a directory (and its missing
 * parents) in a file transaction: commit makes it, abort leaves the file
 * system untouched.
 */
public class MkdirFileStoreElement extends FileStoreElement {

  /**
   * @param destPath full path of the directory to make.
   */
  public MkdirFileStoreElement(String destPath) {
    // A directory carries no data, so size and sizeDelta are 0.
    super(destPath, 0);
  }

  /**
   * A directory carries no data: returns -1.
   */
  public int write(byte[] data, int dataSize, Log log) {
    return -1;
  }

  /**
   * Makes the directory; true if it exists afterwards.
   */
  public boolean commit(Log log) {
    File f = new File(destPath);
    // mkdirs returns false when the directory already exists, and isDirectory counts that as
    // success. A plain file at the path fails.
    if (f.mkdirs() || f.isDirectory()) {
      log.message("FileStore: made directory '" + destPath + "'");
      return true;
    }
    log.error("FileStore: error making directory '" + destPath + "'");
    return false;
  }

  /**
   * Nothing was made before commit, so nothing is undone.
   */
  public boolean abort(Log log) {
    return true;
  }
}
