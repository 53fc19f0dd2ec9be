package com.tridium.niagarad.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds one state string per request id, matched case-insensitively; ids whose state was never set
 * read as null.
 */
public class RequestState {

  private LinkedList requests = null;

  private Object requestMonitor = new Object();

  /**
   * Get the state of a given request id
   */
  public String getRequestState(String requestId) {
    synchronized (requestMonitor) {
      if (requests == null) {
        return null;
      }
      Request r = null;
      Iterator i = requests.iterator();
      while (i.hasNext()) {
        r = (Request) i.next();
        if (r.requestId.equalsIgnoreCase(requestId)) {
          return r.state;
        }
      }
      return null;
    }
  }

  /**
   * Remove the request id from our list of ids
   */
  public void removeRequest(String requestId) {
    synchronized (requestMonitor) {
      if (requests == null) {
        return;
      }
      Request r = null;
      Iterator i = requests.iterator();
      while (i.hasNext()) {
        r = (Request) i.next();
        if (r.requestId.equalsIgnoreCase(requestId)) {
          // Removing through the list while its iterator is open is only sound because the method
          // returns at once.
          requests.remove(r);
          return;
        }
      }
    }
  }

  /**
   * Add a new request id or update an existing one
   */
  public void updateRequest(String requestId, String state) {
    synchronized (requestMonitor) {
      if (requests == null) {
        // The list is created lazily on the first update, so lookups and removals before any
        // update return early.
        requests = new LinkedList();
        requests.add(new Request(requestId, state));
        return;
      }
      Request r = null;
      boolean found = false;
      Iterator i = requests.iterator();
      // The loop runs on after a match, so every entry whose id matches ignoring case gets the new
      // state.
      while (i.hasNext()) {
        r = (Request) i.next();
        if (r.requestId.equalsIgnoreCase(requestId)) {
          r.state = state;
          found = true;
        }
      }
      if (!found) {
        requests.add(new Request(requestId, state));
      }
    }
  }

  private static volatile RequestState _INSTANCE = null;

  public static synchronized RequestState getInstance() {
    // Synchronized, since two threads could both see null here and build separate instances;
    // volatile alone does not prevent it.
    if (_INSTANCE == null) {
      _INSTANCE = new RequestState();
    }
    return _INSTANCE;
  }

  private RequestState() {
  }

  private static class Request {

    public Request(String requestId, String state) {
      this.requestId = requestId;
      this.state = state;
    }

    public String requestId, state;
  }
}
