package com.tridium.niagarad.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates, as in "Sun, 06 Nov 1994 08:49:37 GMT".
 **/

public class HttpDateFormat
{
  public static String format(long millis)
  {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe.
    return make().format(new Date(millis));
  }

  /**
   * Returns the time in milliseconds; IllegalArgumentException when the text is no HTTP date.
   **/
  public static long parse(String s)
  {
    try
    {
      return make().parse(s).getTime();
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Invalid HTTP date: " + s);
    }
  }

  private static SimpleDateFormat make()
  {
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    // HTTP dates are always in GMT, and Locale.US keeps the day and month names in English.
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f;
  }
}
