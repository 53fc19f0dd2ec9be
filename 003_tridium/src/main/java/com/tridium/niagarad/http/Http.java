package com.tridium.niagarad.http;

import java.io.ByteArrayOutputStream;

/**
 * Common HTTP helpers of the daemon's web server.
 **/

public class Http
{
  /**
   * Escapes '&' and '=' as %26 and %3D, so a key or value re-joined into a query string stays one
   * pair.
   **/
  public static String escapePair(String s)
  {
    // For example, "a=b&c" gives "a%3Db%26c".
    return s.replace("&", "%26").replace("=", "%3D");
  }

  /**
   * Decodes %XX escapes (as UTF-8 bytes); '+' stays as it is, and a '%' not followed by two hex
   * digits is kept.
   **/
  public static String decodeUri(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // i + 2 < length ensures two characters follow the '%', so "%4" at the end stays as text.
      if (c == '%' && i + 2 < s.length() &&
          Character.digit(s.charAt(i+1), 16) >= 0 && Character.digit(s.charAt(i+2), 16) >= 0)
      {
        // consecutive escapes are gathered, so a multi-byte UTF-8 character decodes whole
        bytes.write(Character.digit(s.charAt(i+1), 16) * 16 + Character.digit(s.charAt(i+2), 16));
        i += 2;
        continue;
      }
      // A plain character ends a run of escapes, which decodes as one UTF-8 sequence: "%C3%A9"
      // gives "é".
      if (bytes.size() > 0)
      {
        sb.append(new String(bytes.toByteArray(), UTF8));
        bytes.reset();
      }
      sb.append(c);
    }
    // Decodes a run of escapes that ends the text.
    if (bytes.size() > 0)
      sb.append(new String(bytes.toByteArray(), UTF8));
    return sb.toString();
  }

  /**
   * Returns the standard reason phrase of a status code.
   **/
  public static String getReasonPhrase(int code)
  {
    switch (code)
    {
      case 100: return "Continue";
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 302: return "Found";
      case 304: return "Not Modified";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 500: return "Internal Server Error";
      case 503: return "Service Unavailable";
      default:  return "Status " + code;
    }
  }

  /**
   * Returns the servlet name: the first segment of the uri path, "/ddns/getconfig" gives "ddns".
   **/
  public static String getServletName(String uri)
  {
    // With no further '/', the rest of the uri is the name: "/ddns" gives "ddns", and "/" gives
    // "".
    int start = uri.startsWith("/") ? 1 : 0;
    int end = uri.indexOf('/', start);
    return (end == -1) ? uri.substring(start) : uri.substring(start, end);
  }

  private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
}
