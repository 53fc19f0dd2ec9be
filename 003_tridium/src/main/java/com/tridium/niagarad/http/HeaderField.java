package com.tridium.niagarad.http;

import com.tridium.niagarad.io.SocketOutput;

/**
 * One HTTP header field, "Name: value".
 **/

public class HeaderField
{
  /**
   * Parses a header line; name stays null when the line has no ':' or an empty name.
   **/
  public HeaderField(String line)
  {
    int colon = line.indexOf(':');
    // colon > 0 also rejects a line starting with ':'; in that case value stays null as well.
    if (colon > 0)
    {
      name = line.substring(0, colon).trim();
      value = line.substring(colon+1).trim();
    }
  }

  public HeaderField(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Writes the whole line, CR LF included.
   **/
  public void write(SocketOutput sout)
  {
    // A null name or value is written as the text "null".
    sout.writeString(name + ": " + value + "\r\n");
  }

  public String name;
  public String value;
}
