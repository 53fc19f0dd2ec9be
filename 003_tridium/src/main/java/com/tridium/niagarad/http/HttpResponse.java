package com.tridium.niagarad.http;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.io.SocketOutput;
import com.tridium.niagarad.log.MessageBundle;
import com.tridium.niagarad.xml.XWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An HttpResponse represents a standard HTTP response that
 * can be sent to a client.
 * @see Http
 * @see HttpRequest
 * @see HttpMessage
 **/

public class HttpResponse
  extends HttpMessage
{
/////////////////////////////////////////////////////
// public stuff
/////////////////////////////////////////////////////

  /**
   * Construct a server http response with a socket connection out
   * to the client.
   **/
  public HttpResponse(SocketOutput sout)
  {
    // A response only writes, so it has no input stream.
    super(null, sout);
  }

  /**
   * Writes out the intro line for a http response.
   **/
  public boolean writeIntro(SocketOutput sout)
  {
    // The response echoes the request version when one was set, and falls back to HTTP/1.1 when it
    // is null.
    String v = getVersion();

    if (v != null)
      sout.writeString(v);
    else
      sout.writeString("HTTP/1.1");

    sout.writeString(" ");

    sout.writeString(String.valueOf(statusCode));
    sout.writeString(" ");

    if (reason != null)
      sout.writeString(reason);
    else
      sout.writeString(Http.getReasonPhrase(statusCode));

    sout.writeByte((byte) '\r');
    sout.writeByte((byte) '\n');

    return true;
  }

  /**
   * Writes extra response header fields out to the client.
   **/
  public boolean writeExtraHeaderFields(SocketOutput sout)
  {
    // These lines go after the message's own fields, so each response carries them once at the end
    // of its header.
    sout.writeString("Niagara-Platform: " + System.getProperty("os.name") + "\r\n");

    HeaderField hf = null;

    // write out constant response header fields
    Iterator iter;
    iter = constantHeaders.iterator();
    while(iter.hasNext())
    {
      hf = (HeaderField)iter.next();
      hf.write(sout);
    }

    sout.writeString("Server: Niagara Web Server/3.0\r\n");

    return true;
  }

  /**
   * Adds a constant header that is contained in all responses.
   **/
  public static void addConstantHeaderField(String name, String value)
  {
    // The list starts empty, so writeExtraHeaderFields writes no constant header until one is
    // added here.
    if (constantHeaders == null)
      constantHeaders = new ArrayList();

    HeaderField hf = new HeaderField(name, value);
    constantHeaders.add(hf);
  }

  /**
   * Writes out the header fields for this response.
   **/
  public void doCommit()
  {
    // commit has set the committed flag before calling this, so getOutput returns the stream here
    // without committing again.
    write(getOutput());
  }

  /**
   * Send an error to the client.
   **/
  public void sendError(int status_code)
  {
    sendError(status_code, null);
  }

  /**
   * Send an error to the client.
   **/
  public void sendError(int status_code, String reason)
  {
    setStatusCode(status_code);
    setReason(reason);

    // 1xx, 204 and 304 responses carry no body, so only the status line and headers are sent.
    if (status_code/100 == 1 ||
        status_code == 204 ||
        status_code == 304)
    {
      commit();
      return;
    }

    // Force the connection to close on these errors.

    if (status_code == 403 || status_code == 500 || status_code == 404)
      setField("Connection", "close");

    // method must have been set through setMethod first; HEAD gets a zero Content-Length and no
    // body.
    if (!method.equalsIgnoreCase("HEAD"))
    {
      XWriter xw;
      ByteBuffer cnt = new ByteBuffer();

      try
      {
        xw = new XWriter(cnt.getOutputStream());
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return;
      }

      xw.w("<html>\n");
      xw.w("<body>\n");
      xw.w("<h1>");
      xw.w(status_code + ": ");

      if (reason != null)
        xw.w(reason);
      else
        xw.w(Http.getReasonPhrase(status_code));

      xw.w("</h1>\n");
      xw.w("</body>\n");
      xw.w("</html>");
      xw.flush();

      // The headers must be set before getOutput, because getOutput commits and writes the header.
      setFieldInt("Content-Length", cnt.toByteArray().length);
      setField("Content-Type", "text/html");
      // cnt.toByteArray() is called three times in this block, but every call reads the same
      // finished buffer.
      getOutput().write(cnt.toByteArray(), cnt.toByteArray().length);

      xw.close();
    }
    else
      setFieldInt("Content-Length", 0);

    commit();
  }

  /**
   * Send an error to the client, with an XML response message.
   **/
  public void sendErrorXML(int status_code, MessageBundle msg)
  {
    setStatusCode(status_code);
    // The reason phrase is always the standard one; any earlier setReason value is replaced.
    setReason(Http.getReasonPhrase(status_code));

    if (status_code/100 == 1 ||
        status_code == 204 ||
        status_code == 304)
    {
      commit();
      return;
    }

    // Force the connection to close on these errors.

    if (status_code == 403 || status_code == 500 || status_code == 404)
      setField("Connection", "close");

    if (!method.equalsIgnoreCase("HEAD"))
    {
      XWriter xw;
      ByteBuffer cnt = new ByteBuffer();

      try
      {
        xw = new XWriter(cnt.getOutputStream());
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return;
      }

      xw.prolog();
      xw.w("<error").w(' ').w(status_code).w(">");
      msg.appendXML(xw);
      xw.w("</error>\n");
      xw.flush();

      setFieldInt("Content-Length", cnt.toByteArray().length);
      // The body is XML, but it is sent with a text/html content type.
      setField("Content-Type", "text/html");
      getOutput().write(cnt.toByteArray(), cnt.toByteArray().length);

      xw.close();
    }
    else
      setFieldInt("Content-Length", 0);

    commit();
  }

  /**
   * Set the status code for the response.
   **/
  public void setStatusCode(int code) { statusCode = code; }

  /**
   * Returns the status code for the response.
   **/
  public int getStatusCode() { return statusCode; }

  /**
   * Returns the method for the response (same as request method).
   **/
  public String getMethod() { return method; }

  /**
   * Set the method for the response (same as request method).
   **/
  public void setMethod(String method)
  {
    this.method = method;
  }

  /**
   * Returns true if the connection should be closed after this response.
   **/
  public boolean shouldClose()
  {
    // A 100 Continue response never closes the connection, because the real response still
    // follows.
    if (statusCode == 100)
      return false;

    // Without a known length the client cannot tell where the body ends, so the connection must
    // close.
    if (!isKnownLength())
    {
      // The Connection field is set as a side effect, after the header has already been sent.
      setField("Connection", "close");
      return true;
    }

    String cn = getField("Connection");
    if (cn != null && cn.equalsIgnoreCase("close"))
      return true;

    return false;
  }

  /**
   * Returns true if the reponse content length is known.
   **/
  public boolean isKnownLength()
  {
    // A 204 response has no body, so its length counts as known even without Content-Length.
    return super.isKnownLength() || statusCode == 204;
  }

  /**
   * Set the reason phrase for the response.
   **/
  public void setReason(String reason)
  {
    this.reason = reason;
  }

  /**
   * Returns the reason phrase for the response.
   **/
  public String getReason()
  {
    return reason;
  }

  public static void unload()
  {
  }

  //////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////

  private int statusCode = 200;
  private String reason = null;
  private String method = null;

  private static ArrayList constantHeaders = new ArrayList();
}
