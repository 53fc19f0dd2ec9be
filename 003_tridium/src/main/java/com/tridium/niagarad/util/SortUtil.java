package com.tridium.niagarad.util;

import java.util.Comparator;

/**
 * The SortUtil class provides utility methods for sorting arrays.  It uses
 * the shellsort algorithm.
 */
public class SortUtil {

  /**
   * Sort an array of objects in ascending order.
   */
  public static void sort(Object[] keys) {
    sort(keys, keys, ASCENDING);
  }

  /**
   * Sort an array of objects in descending order.
   */
  public static void rsort(Object[] keys) {
    sort(keys, keys, DESCENDING);
  }

  /**
   * Sort the values based on comparing a key array in ascending order.
   */
  public static void sort(Object[] keys, Object[] values) {
    sort(keys, values, ASCENDING);
  }

  /**
   * Sort the values based on comparing a key array in descending order.
   */
  public static void rsort(Object[] keys, Object[] values) {
    sort(keys, values, DESCENDING);
  }

  /**
   * Sort the values based on comparing a key array.
   */
  public static void sort(Object[] keys, Object[] values, boolean ascending) {
    sort(keys, values, ascending ? ASCENDING : DESCENDING);
  }

  /**
   * Sort the values based on comparing a key array.  Both arrays must
   * be the same length.
   */
  public static void sort(Object[] keys, Object[] values, Comparator comparator) {
    // Passing the same array as keys and values, as sort(Object[]) does, sorts that array alone.
    if (keys.length != values.length) {
      throw new IllegalArgumentException("keys.length != values.length");
    }

    int len = keys.length;
    // Gaps halve each pass, e.g. length 10 gives 5, 2, 1; the last pass at 1 is a plain insertion
    // sort.
    int inc = len / 2;

    while (inc >= 1) {
      for (int i = inc; i < len; ++i) {
        Object s = keys[i];
        Object v = values[i];

        int j = i;
        // Each value moves with its key, so values[i] stays paired with keys[i] after sorting.
        while (j >= inc && comparator.compare(s, keys[j - inc]) < 0) {
          keys[j] = keys[j - inc];
          values[j] = values[j - inc];
          j = j - inc;
        }
        keys[j] = s;
        values[j] = v;
      }
      inc = inc / 2;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Compare
  ////////////////////////////////////////////////////////////////

  public static int compare(Object a, Object b) {
    if (a == null) {
      // Nulls sort before everything else, and two nulls compare equal.
      return b != null ? -1 : 0;
    }
    if (b == null) {
      return 1;
    }
    try {
      if (a instanceof Comparable) {
        return ((Comparable) a).compareTo(b);
      }
    } catch (ClassCastException ignore) {
    }
    return a.toString().compareTo(b.toString());
  }

  ////////////////////////////////////////////////////////////////
  // Interface
  ////////////////////////////////////////////////////////////////

  /**
   * ASCENDING  Large items sort to the end of the array.
   */
  public static final Comparator ASCENDING = new Comparator() {
    public int compare(Object o1, Object o2) {
      return SortUtil.compare(o1, o2);
    }
  };

  /**
   * DESCENDING  Large items sort to the front of the array.
   */
  public static final Comparator DESCENDING = new Comparator() {
    public int compare(Object o1, Object o2) {
      // Negating the result reverses order, so nulls move to the end.
      return -1 * SortUtil.compare(o1, o2);
    }
  };
}
