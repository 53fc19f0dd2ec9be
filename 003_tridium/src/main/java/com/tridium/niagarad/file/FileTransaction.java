package com.tridium.niagarad.file;

import com.tridium.niagarad.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * FileTransaction holds the file store elements staged under one transaction
 * id, in the order they were added, until commit applies them or abort drops
 * them. The open transactions are kept by id.
 */
public class FileTransaction {

  /**
   * Opens a new transaction with a fresh id.
   */
  public static FileTransaction make() {
    FileTransaction t = new FileTransaction(UUID.randomUUID().toString());
    // open is shared by all threads, and every access to it holds its lock.
    synchronized (open) {
      open.put(t.id, t);
    }
    return t;
  }

  /**
   * Returns the open transaction of that id, or null.
   */
  public static FileTransaction get(String id) {
    synchronized (open) {
      return (id == null) ? null : (FileTransaction)open.get(id);
    }
  }

  public String getId() {
    return id;
  }

  /**
   * Stages an element; it takes effect on commit.
   */
  public synchronized void add(FileStoreElement e) {
    elements.add(e);
  }

  /**
   * Closes the transaction and commits its elements in order; false if one failed.
   */
  public synchronized boolean commit(Log log) {
    // The transaction is removed from open first, so get no longer finds it while its elements are
    // applied.
    close();
    boolean ok = true;
    // Every element is committed even after one fails, and an earlier success is not undone.
    for (int i = 0; i < elements.size(); i++) {
      if (!((FileStoreElement)elements.get(i)).commit(log))
        ok = false;
    }
    // Cleared so that a second commit or abort does nothing to the elements.
    elements.clear();
    return ok;
  }

  /**
   * Closes the transaction and aborts its elements.
   */
  public synchronized void abort(Log log) {
    close();
    for (int i = 0; i < elements.size(); i++)
      ((FileStoreElement)elements.get(i)).abort(log);
    elements.clear();
  }

  private FileTransaction(String id) {
    this.id = id;
  }

  private void close() {
    synchronized (open) {
      open.remove(id);
    }
  }

  private static final HashMap open = new HashMap();

  private final String id;
  private final ArrayList elements = new ArrayList();
}
