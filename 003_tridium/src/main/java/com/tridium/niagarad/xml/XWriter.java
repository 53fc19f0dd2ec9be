package com.tridium.niagarad.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes XML text in UTF-8.  Write errors are dropped, not thrown, as its callers write, flush and
 * close outside any try.
 */
public class XWriter
  extends Writer
{
  public XWriter(File file)
    throws IOException
  {
    this(new FileOutputStream(file));
  }

  public XWriter(OutputStream out)
    throws IOException
  {
    // Buffered, so nothing reaches the stream until flush or close.
    this.out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
  }

  public XWriter w(String s)
  {
    try { out.write(s); } catch (IOException e) { }
    return this;
  }

  public XWriter w(char c)
  {
    try { out.write(c); } catch (IOException e) { }
    return this;
  }

  public XWriter w(int i)
  {
    return w(String.valueOf(i));
  }

  /**
   * Writes the XML declaration.
   */
  public XWriter prolog()
  {
    return w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  /**
   * Returns the text with the five XML special characters escaped; null gives "".
   */
  public static String safe(String s)
  {
    if (s == null)
      return "";
    // The unescaped length is the starting capacity; escapes grow it. For example, a<b becomes
    // a&lt;b.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<':  sb.append("&lt;"); break;
        case '>':  sb.append("&gt;"); break;
        case '&':  sb.append("&amp;"); break;
        // Both quote kinds are escaped so the result fits inside an attribute value, whichever
        // quote surrounds it.
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Writer's abstract write. Like the w methods, it drops IOException.
   */
  public void write(char[] buf, int off, int len)
  {
    try { out.write(buf, off, len); } catch (IOException e) { }
  }

  public void flush()
  {
    try { out.flush(); } catch (IOException e) { }
  }

  public void close()
  {
    try { out.close(); } catch (IOException e) { }
  }

  private Writer out;
}
