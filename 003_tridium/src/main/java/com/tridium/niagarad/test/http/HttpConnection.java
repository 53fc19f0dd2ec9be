package com.tridium.niagarad.test.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP/1.1 client connection to the daemon. Requests reuse the socket while the server keeps
 * it open; a response body ends at its Content-Length, or at close when it has none.
 */
public class HttpConnection
{
  public HttpConnection(String host, int port, String uri)
  {
    this.host = host;
    this.port = port;
    this.uri = uri;
  }

  public void setRequestMethod(String method)
  {
    this.method = method;
  }

  public String getRequestMethod()
  {
    return method;
  }

  /**
   * Sets a header field sent with every later request.
   */
  public void setRequestHeader(String name, String value)
  {
    requestHeaders.put(name, value);
  }

  /**
   * Opens the socket and sends the request for the constructor's uri, without a body. The timeout
   * in milliseconds bounds the connect and each read.
   */
  public int connect(int timeout)
    throws IOException
  {
    this.timeout = timeout;
    return newRequest(uri);
  }

  /**
   * Sends another request with the current method and header fields, on the same socket unless
   * the server closed it after the last response.
   */
  public int newRequest(String uri)
    throws IOException
  {
    sendHead(uri, null, -1);
    return readHead();
  }

  /**
   * Sends the head of a POST of length bytes and returns the server's answer: 100 when it takes
   * the body, which postComplete then sends, or its final status.
   */
  public int post(String uri, String contentType, long length, InputStream body)
    throws IOException
  {
    sendHead(uri, contentType, length);
    postLength = length;
    postBody = body;
    return readHead();
  }

  /**
   * After a 100 Continue, sends the body and returns the final status; otherwise returns the
   * status post returned.
   */
  public int postComplete()
    throws IOException
  {
    if (statusCode != 100)
      return statusCode;

    byte[] buf = new byte[4096];
    long left = postLength;
    while (left > 0)
    {
      int n = postBody.read(buf, 0, (int)Math.min(buf.length, left));
      if (n < 0)
        throw new IOException("POST body ends before its length");
      out.write(buf, 0, n);
      left -= n;
    }
    out.flush();
    return readHead();
  }

  /**
   * The body of the last response, ending where that body ends.
   */
  public InputStream getInputStream()
  {
    return new Body();
  }

  public void checkOk()
    throws HttpException
  {
    checkStatus(200);
  }

  public void checkStatus(int statusCode)
    throws HttpException
  {
    if (this.statusCode != statusCode)
      throw new HttpException(this.statusCode);
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  /**
   * Returns the value of the named response header field, any case, or null.
   */
  public String getResponseHeader(String name)
  {
    return (String)responseHeaders.get(name);
  }

  public Enumeration getResponseHeaderNames()
  {
    return Collections.enumeration(responseHeaders.keySet());
  }

  public void close()
  {
    try { if (sock != null) sock.close(); } catch (IOException e) {}
    sock = null;
  }

  private void sendHead(String uri, String contentType, long length)
    throws IOException
  {
    if (closeAfter)
      close();
    if (sock == null)
    {
      sock = new Socket();
      sock.connect(new InetSocketAddress(host, port), timeout);
      sock.setSoTimeout(timeout);
      in = new BufferedInputStream(sock.getInputStream());
      out = sock.getOutputStream();
    }

    StringBuffer sb = new StringBuffer();
    sb.append(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
    sb.append("Host: ").append(host).append(':').append(port).append("\r\n");
    Iterator it = requestHeaders.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
    }
    if (contentType != null)
      sb.append("Content-Type: ").append(contentType).append("\r\n");
    if (length >= 0)
      sb.append("Content-Length: ").append(length).append("\r\nExpect: 100-continue\r\n");
    sb.append("\r\n");
    out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /**
   * Reads the status line and header fields, and works out where the body ends.
   */
  private int readHead()
    throws IOException
  {
    String line = readLine();
    if (line == null)
      throw new IOException("Connection closed by the server");
    statusCode = Integer.parseInt(line.split(" ")[1]);

    responseHeaders.clear();
    while ((line = readLine()) != null && line.length() > 0)
    {
      int colon = line.indexOf(':');
      responseHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    String length = getResponseHeader("Content-Length");
    // 1xx, 204, 304 and the answer to HEAD have no body, whatever their Content-Length says.
    if (statusCode/100 == 1 || statusCode == 204 || statusCode == 304 || method.equalsIgnoreCase("HEAD"))
      remaining = 0;
    else
      remaining = (length != null) ? Long.parseLong(length) : -1;
    closeAfter = remaining < 0 || "close".equalsIgnoreCase(getResponseHeader("Connection"));
    return statusCode;
  }

  private String readLine()
    throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != '\n')
    {
      if (c < 0)
        return line.size() > 0 ? line.toString("ISO-8859-1") : null;
      if (c != '\r')
        line.write(c);
    }
    return line.toString("ISO-8859-1");
  }

  /**
   * Reads the response body from the socket: up to its Content-Length, or to close when
   * remaining is -1.
   */
  private class Body
    extends InputStream
  {
    public int read()
      throws IOException
    {
      byte[] b = new byte[1];
      return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len)
      throws IOException
    {
      if (remaining == 0)
        return -1;
      if (remaining > 0)
        len = (int)Math.min(len, remaining);
      int n = in.read(b, off, len);
      if (n > 0 && remaining > 0)
        remaining -= n;
      return n;
    }
  }

  private String host;
  private int port;
  private String uri;
  private String method = "GET";
  private int timeout;
  private Map requestHeaders = new LinkedHashMap();
  private Map responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  private int statusCode;
  private long remaining;
  private boolean closeAfter;
  private long postLength;
  private InputStream postBody;

  private Socket sock;
  private InputStream in;
  private OutputStream out;
}
