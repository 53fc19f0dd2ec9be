package com.tridium.niagarad.http;

import com.tridium.niagarad.io.SocketInput;
import com.tridium.niagarad.io.SocketOutput;
import com.tridium.niagarad.util.TextUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The HttpMessage class represents the common
 * functions of a HTTP request and response.
 * Both request and response may contain header
 * fields which are found in the header field list.
 **/

public abstract class HttpMessage
{
/////////////////////////////////////////////////////
// public stuff
/////////////////////////////////////////////////////

  /**
   * Constructs a http message with a reference to input and
   * output instances to read and write the message to.
   **/

  public HttpMessage(SocketInput sin, SocketOutput sout)
  {
    in = sin;
    // Either stream may be null: a request has no output and a response has no input.
    out = sout;
    headerList = new LinkedList();
    version = null;
    // -1 marks the version numbers as not parsed yet; the getters parse them lazily from the
    // version string.
    majorVersion = minorVersion = -1;
    committed = false;
    knownLength = false;
  }

  /**
   * Returns the http version.
   **/
  public String getVersion() { return version; }

  /**
   * Sets the http version.
   **/
  public void setVersion(String version)
  {
    this.version = version;
    // Clears the cached numbers so the next getter parses the new version string.
    majorVersion = minorVersion = -1;
  }

  /**
   * Returns the major HTTP version.
   **/
  public int getMajorVersion()
  {
    // A version that does not split into exactly two parts parses to -1 again, so it is parsed
    // anew on every call.
    if (majorVersion == -1)
      majorVersion = parseMajorVersion(version);
    return majorVersion;
  }
  
  /**
   * Returns the minor HTTP version.
   **/
  public int getMinorVersion()
  {
    if (minorVersion == -1)
      minorVersion = parseMinorVersion(version);
    return minorVersion;
  }

  /**
   * Returns the input used to read message content, committing
   * the message first if it is not committed yet.
   * Returns null if this message has no input.
   **/
  public SocketInput getInput()
  {
    if (in == null)
      return null;

    // Asking for the stream commits the message, so for a response the status line and headers are
    // written before any body bytes.
    if (!committed)
      commit();

    return in;
  }

  /**
   * Returns the output used to write message content, committing
   * the message first if it is not committed yet.
   * Returns null if this message has no output.
   **/
  public SocketOutput getOutput()
  {
    if (out == null)
      return null;

    if (!committed)
      commit();

    return out;
  }

  /**
   * Commits the message, once committed the message
   * stream cannot be changed for this message.
   **/
  public void commit()
  {
    if (!committed)
    {
      // The flag is set before doCommit runs, because a response's doCommit calls getOutput, which
      // would otherwise commit again and recurse.
      committed = true;
      doCommit();
    }
    
    // The output is flushed on every call, even when the message was already committed.
    if (out != null)
      out.flush();
  }

  /**
   * Do message specific commit stuff, like writing out the header.
   **/
  public void doCommit() {}

  /**
   * Message is uncommitted, it is now possible to renegotiate.
   **/
  public void uncommit()
  {
    // Only a committed message is reset; an uncommitted one keeps its header fields.
    if (committed)
      reset();
  }

  /**
   * Clears message header fields and allows the message to be renegotiated.
   **/
  public void reset()
  {
    headerList.clear();
    knownLength = false;
    doReset();
    // Cleared last, so doReset still sees the message as committed.
    committed = false;
  }

  /**
   * Do message specific reset stuff, like creating any new streams.
   **/
  public void doReset() {}

  /**
   * Reads in the message intro line and header fields.
   **/
  public boolean read(SocketInput sin)
  {
    if (!readIntro(sin))
      return false;
    
    if (!readHeaderFields(sin))
      return false;

    return true;
  }

  /**
   * Writes out the message header fields to the output stream, before
   * the message body is written to the stream.
   **/
  public boolean write(SocketOutput sout)
  {
    if (!writeIntro(sout))
      return false;
    
    if (!writeHeaderFields(sout))
      return false;

    return sout.flush();
  }

  /**
   * Returns true if the content length of the message is known.
   **/
  public boolean isKnownLength() { return knownLength; }

/////////////////////////////////////////////////////
// protected stuff
/////////////////////////////////////////////////////

  /**
   * Read the header fields from the next line in the input stream
   **/
  protected boolean readHeaderFields(SocketInput sin)
  {
    for (;;)
    {
      int c;
      String ln;
      
      // read field name and value split by a ':'

      try
      {
        // Each header line must end in CR LF; a bare CR or end of stream fails the whole read.
        ln = sin.readString('\r');
        if (ln == null)
          return false;
        
        c = sin.readByte();
        if (c != '\n')
          return false;
      }
      catch (IOException e) { return false; }
      
      // An empty line ends the header block, and the body starts right after it.
      if (ln == null || ln.length() == 0)
        break;  // end of header fields

      HeaderField hf = new HeaderField(ln);
      
      // skip lines that could not be parsed into a field
      if (hf.name == null)
        continue;
      
      addField(hf);
    }

    return true;
  }

  /**
   * Write out the header fields to the output stream.
   **/
  protected boolean writeHeaderFields(SocketOutput sout)
  {
    HeaderField hf = null;
    Iterator iter;
    
    // write out header fields
    iter = headerList.iterator();
    while(iter.hasNext())
    {
      hf = (HeaderField)iter.next();
      hf.write(sout);
    }

    // Subclass fields are written after the message's own fields and before the blank line that
    // ends the header.
    if (!writeExtraHeaderFields(sout))
      return false;

    // message body should start after an empty line
    sout.writeByte((byte) '\r');
    sout.writeByte((byte) '\n');
    
    return true;
  }

  private static int parseMajorVersion(String version)
  {
    // With no '/', indexOf gives -1 and the whole string is used, so "1.1" and "HTTP/1.1" both
    // give 1.
    String majorminor = version.substring(version.indexOf('/')+1);

    String[] sa = TextUtil.split(majorminor, '.');
    if (sa.length != 2)
      return -1;

    // A part that is not a number gives -1.
    try { return Integer.valueOf(sa[0]).intValue(); }
    catch (NumberFormatException e) { return -1; }
  }

  private static int parseMinorVersion(String version)
  {
    String majorminor = version.substring(version.indexOf('/')+1);

    String[] sa = TextUtil.split(majorminor, '.');
    if (sa.length != 2)
      return -1;

    try { return Integer.valueOf(sa[1]).intValue(); }
    catch (NumberFormatException e) { return -1; }
  }

  /**
   * Write the intro line for a http message.
   **/
  protected boolean writeIntro(SocketOutput sout) { return true; }
  
  /**
   * Read the intro line for a http message.
   **/
  protected boolean readIntro(SocketInput sin) { return true; }

  /**
   * Write the extra header fields
   **/
  protected boolean writeExtraHeaderFields(SocketOutput sout)
  {
    return true;
  }

  /**
   * Adds a header field.
   **/
  public void addField(HeaderField hf)
  {
    // Adding a field to a committed message resets it, clearing all fields already added, before
    // this one is appended.
    uncommit();
    // Any field named Content-Length marks the length as known, whatever its value.
    if (hf.name.equalsIgnoreCase("Content-Length"))
      knownLength = true;
      
    headerList.addLast(hf);
  }

  /**
   * Add a header field to the message header.
   **/	 
  public void addField(String name, String value)
  {
    addField(new HeaderField(name, value));
  }

  /**
   * Add a header field to the message header.
   **/	 
  public void addFieldInt(String name, int value)
  {
    addField(name, String.valueOf(value));
  }

  /**
   * Add a header field to the message header.
   **/	 
  public void addFieldBoolean(String name, boolean value)
  {
    addField(name, String.valueOf(value));
  }

  /**
   * Add a header field to the message header.
   **/	 
  public void addFieldTime(String name, long time)
  {
    addField(name, HttpDateFormat.format(time));
  }

  /**
   * Set the value for an existing field or add a new one.
   **/	 
  public void setField(HeaderField ofield)
  {
    // A committed message is reset here, so the lookup below then finds nothing and the field is
    // added as new.
    uncommit();
    
    HeaderField field = getFieldInstance(ofield.name);
    // Only the first field with this name, matched without regard to case, is updated; later
    // duplicates are kept.
    if (field != null)
      field.setValue(ofield.value);
    else
      addField(ofield);
  }

  /**
   * Set the value for an existing field or add a new one.
   **/	 
  public void setField(String name, String value)
  {
    setField(new HeaderField(name, value));
  }

  /**
   * Set the value for an existing field or add a new one.
   **/	 
  public void setFieldInt(String name, int value)
  {
    setField(name, String.valueOf(value));
  }

  /**
   * Set the value for an existing field or add a new one.
   **/	 
  public void setFieldBoolean(String name, boolean value)
  {
    setField(name, String.valueOf(value));
  }

  /**
   * Set the value for an existing field or add a new one.
   **/	 
  public void setFieldTime(String name, long time)
  {
    setField(name, HttpDateFormat.format(time));
  }

  /**
   * Returns the instance of the first header field in the message
   * that has the field name.
   **/
  public HeaderField getFieldInstance(String name)
  {
    HeaderField field = null;
    Iterator iter = headerList.iterator();
    while(iter.hasNext())
    {
      field  = (HeaderField)iter.next();
      if (field.name.equalsIgnoreCase(name))
        return field;
    }
    return null;
  }

  /**
   * Returns the string value of the first header field in this message
   * with the field name.
   **/
  public String getField(String name)
  {
    HeaderField field = null;
    Iterator iter = headerList.iterator();
    while(iter.hasNext())
    {
      field = (HeaderField)iter.next();
      if (field.name.equalsIgnoreCase(name))
        return field.value;
    }
    return null;
  }

  /**
   * Returns the integer value of the first header field in this message
   * with the field name.
   **/
  public int getFieldInt(String field_name, int def)
  {
    String value = getField(field_name);
    if (value == null)
      return def;

    // A value that is not a number also returns def.
    try { return Integer.valueOf(value).intValue(); }
    catch (NumberFormatException e) { return def; }
  }

  /**
   * Returns the boolean value of the first header field in this message
   * with the field name.
   **/
  public boolean getFieldBoolean(String field_name, boolean def)
  {
    String value = getField(field_name);
    if (value == null)
      return def;

    // Any value other than "true", in any case, gives false rather than def.
    return Boolean.valueOf(value).booleanValue();
  }

  /**
   * Returns the time in milliseconds since Jan. 1, 1970 GMT of the
   * first header field in this message with the field name.
   **/
  public long getFieldTime(String field_name)
  {
    String value = getField(field_name);
    if (value == null)
      return -1;

    return HttpDateFormat.parse(value);
  }

/////////////////////////////////////////////////////
// private stuff
/////////////////////////////////////////////////////

  protected LinkedList headerList;
  private SocketInput in;
  private SocketOutput out;
  private boolean committed;
  private String version;
  private int majorVersion;
  private int minorVersion;
  private boolean knownLength;
}
