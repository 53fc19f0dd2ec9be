package com.tridium.niagarad.util;

import java.util.ArrayList;

public class TextUtil {

  /**
   * Lower-cases the text without regard to the default locale.
   */
  public static String toLowerCase(String text) {
    return text.toLowerCase(java.util.Locale.ROOT);
  }

  /**
   * Splits the text at every separator.  Empty parts are kept, so "a,,b" gives three parts and
   * "" gives one empty part.
   */
  public static String[] split(String text, char sep) {
    ArrayList parts = new ArrayList();
    int start = 0;
    // Each search resumes just past the last separator found, so adjacent separators yield an
    // empty part.
    for (int i = text.indexOf(sep); i != -1; i = text.indexOf(sep, start)) {
      parts.add(text.substring(start, i));
      start = i + 1;
    }
    // The tail is always added, so n separators give n+1 parts. For example, "a," gives "a" and
    // "".
    parts.add(text.substring(start));
    return (String[]) parts.toArray(new String[parts.size()]);
  }
}
