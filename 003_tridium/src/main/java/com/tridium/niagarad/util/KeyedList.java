package com.tridium.niagarad.util;

import java.util.ArrayList;

/**
 * An ordered list of key/value pairs that keeps insertion order.  Keys match exactly.
 */
public class KeyedList {

  public void add(String key, String value) {
    keys.add(key);
    values.add(value);
  }

  public boolean containsKey(String key) {
    return keys.indexOf(key) != -1;
  }

  /**
   * Returns the value of the first pair with this key, or def when there is none.
   */
  public String get(String key, String def) {
    int i = keys.indexOf(key);
    return (i == -1) ? def : (String) values.get(i);
  }

  public String getKey(int index) {
    return (String) keys.get(index);
  }

  public int size() {
    return keys.size();
  }

  private ArrayList keys = new ArrayList();
  private ArrayList values = new ArrayList();
}
