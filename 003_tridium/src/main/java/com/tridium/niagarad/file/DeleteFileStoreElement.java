package com.tridium.niagarad.file;

import com.tridium.niagarad.log.Log;
import com.tridium.niagarad.log.MessageBundle;

import java.io.File;
import java.nio.file.Files;

/**
 * DeleteFileStoreElement provides the implementation for deleting
 * files stored on the device's file system.
 */
public class DeleteFileStoreElement extends FileStoreElement {

  /**
   * Create a DeleteFileStoreElement instance.
   * @param destPath full path to a file or directory name
   * on the file system to be deleted.
   * <pre>  Steps:
   *   1. Create a DeleteFileStoreElement instance.
   *   2. When the file transfer has been successful,
   *      tell the instance to delete the storage in commit.
   *   3.  If the file transfer is unsuccessful,
   *      tell the instance to abort which will not delete
   *      the stored resource.
   * </pre>
   */
  public static DeleteFileStoreElement make(String destPath) {
    // A path that does not exist yields null rather than an element, so callers must check for
    // null before calling commit or abort.
    File f = new File(destPath);
    if (!f.exists())
      return null;

    if (f.isDirectory()) {
      // The directory size is summed as a long and then cast to int, so a tree larger than
      // Integer.MAX_VALUE bytes wraps around.
      return new DeleteFileStoreElement(destPath, (int)getDirectorySize(destPath),true);
    }
    else {
      return new DeleteFileStoreElement(destPath, (int)f.length(),false);
    }
  }

  /**
   * The DeleteFileStoreElement instance does not allow
   * writing, so this method is a no-op and returns -1.
   */
  public int write(byte[] buf, int len, Log log) {
    // Returning -1 tells the caller that no bytes were accepted, because a delete carries no data.
    return -1;
  }

  /**
   * Perform the delete function of the file associated with
   * this DeleteFileStoreElement instance.
   */
  public boolean commit(Log log) {
    // The deletion happens only at commit, so until then an abort leaves the file or tree on disk.
    if (isDirectory) {
      if(deleteDirectory(destPath, log) == false)
        return false;
    } else {
      if (deleteFile(destPath, log) == false)
        return false;
    }
    return true;
  }

  /**
   * The DeleteFileStoreElement instance does not allow writing,
   * so this method is a no-op.
   */
  public boolean abort(Log log) {
    // Nothing was changed before commit, so there is nothing to undo and the abort always reports
    // success.
    return true;
  }

  /**
   * Constructor.
   * @param destPath full path to file that will be deleted,
   * or the full path to the directory name to be deleted.
   * @param size size of the file to be deleted,
   * or of the directory to be deleted.
   * @param isDirectory <b>true</b> if the full path passed as
   * destPath is a directory name which is to be recursively
   * deleted.
   */
  private DeleteFileStoreElement(String destPath, int size, boolean isDirectory) {
    this.destPath = destPath;
    // The size argument is not stored here; a delete frees the size make computed, so sizeDelta
    // is its negative.
    this.sizeDelta = -1 * size;
    this.isDirectory = isDirectory;
  }

  /**
   * Get the size of a directory indicated by the given path.
   * This method will be called recursively for nested directories.
   * @param pathOfDir contains the path of a directory.
   * @return the size of the directory indicated by the given path.
   */
  private static long getDirectorySize(String pathOfDir) {
    long size = 0;
    File dir = new File(pathOfDir);
    if (!dir.exists())
      return 0;

    // listFiles returns null for an unreadable directory, which then counts as empty.
    File[] files = dir.listFiles();
    if (files == null)
      files = new File[0];
    File f = null;
    for (int i = 0; i < files.length; i++) {
      f = files[i];
      if (f.isDirectory()) {
        // The recursion follows every subdirectory, so the result counts the bytes of all nested
        // files.
        size += getDirectorySize(f.getPath());
      }
      else {
        size += f.length();
      }
    }
    return(size);
  }

  /**
   * Delete files and sub directories within the
   * specified directory, then the directory itself.
   * @param pathOfDirToDel full path to the directory
   * that will have its sub-files and sub-directories
   * deleted. This method performs a post-order traversal
   * of the file tree path passed.
   */
  private static boolean deleteDirectory(String pathOfDirToDel, Log log) {
    StringBuffer sb = new StringBuffer();
    File dir = new File(pathOfDirToDel);

    // Check if the file exists.
    if (!dir.exists())
      return true;

    // Children are removed before the directory itself, because File.delete fails on a non-empty
    // directory. An unreadable one lists as null: only its own delete is tried, and a failure is
    // logged. A link to a directory is deleted itself, not the files it leads to.
    File[] files = Files.isSymbolicLink(dir.toPath()) ? new File[0] : dir.listFiles();
    if (files == null)
      files = new File[0];
    File f = null;
    for (int i = 0; i < files.length; i++) {
      f = files[i];
      if (f.isDirectory()) {
        if (!deleteDirectory(f.getPath(), log)) {
          // sb is shared across the whole call, so this message is appended to anything already in
          // the buffer.
          sb.append("FileStore: error deleting sub directory '").append(f.getPath()).append("'");
          log.error(sb.toString());
          // The first failure stops the walk, so files already deleted stay deleted and the rest
          // remain in place.
          return false;
        }
      } else {
        if (deleteFile(f.getPath(), log) == false) {
          sb.append("FileStore: error deleting sub file '").append(f.getPath()).append("'");
          log.error(sb.toString());
          return false;
        }
      }
    }
    // This point is reached only after every child was deleted without error.
    if (dir.delete()) {
      sb.append("FileStore: '").append(dir.getPath()).append("' deleted");
      log.message(new MessageBundle("platform", "FileStore.deleted", pathOfDirToDel, sb.toString()));
    } else {
      sb.append("FileStore: error deleting directory '").append(dir.getPath()).append("'");
      log.error(sb.toString());
      return false;
    }
    return true;
  }

  /**
   * Delete the file indicated by the given path.
   * @return <b>true</b> if path name passed is successfully deleted.
   * @param pathOfFileToDel contains a path to a file to be deleted.
   */
  private static boolean deleteFile(String pathOfFileToDel, Log log) {
    // File.delete reports failure through false rather than an exception, so the boolean decides
    // which message is logged.
    if (new File(pathOfFileToDel).delete()) {
      StringBuffer sb = new StringBuffer();
      sb.append("FileStore: ").append(pathOfFileToDel).append(" deleted");
      log.message(new MessageBundle("platform", "FileStore.deleted", pathOfFileToDel, sb.toString()));
    } else {
      StringBuffer sb = new StringBuffer();
      sb.append("FileStore: error deleting '").append(pathOfFileToDel).append("'");
      log.error(sb.toString());
      return false;
    }
    return true;
  }

  /**
   * <b>true</b> if this instance indicates a directory name.
   */
  boolean isDirectory;
}
