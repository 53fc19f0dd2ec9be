package com.tridium.niagarad.http;

import com.tridium.niagarad.io.SocketInput;
import com.tridium.niagarad.security.AuthenticationInfo;

import java.io.IOException;

/**
 * An HttpRequest represents a standard HTTP request.
 * @see Http
 * @see HttpResponse
 * @see HttpMessage
 **/

public class HttpRequest
  extends HttpMessage
{
/////////////////////////////////////////////////////
// public stuff
/////////////////////////////////////////////////////

  /**
   * Construct a client http request with a socket connection in
   * from the client.
   **/
  public HttpRequest(SocketInput sin)
  {
    // A request only reads, so it has no output stream.
    super(sin, null);
  }

  /**
   * Reads the intro line for the http request.
   **/
  public boolean readIntro(SocketInput sin)
  {
    // The request line is read as method, space, URI, space, version, then CR LF, as in "GET
    // /a?b=1 HTTP/1.1".
    method = sin.readString(' ');
    if (method == null)
      return false;

    String encuri = sin.readString(' ');
    if (encuri == null)
      return false;

    // the request uri may contain a query-string

    // Split before decoding, so an encoded '?' in the path, such as "%3F", stays in the URI.
    int qi = encuri.indexOf('?');
    if (qi != -1)
    {
      uri = Http.decodeUri(encuri.substring(0, qi));
      query = Http.decodeUri(encuri.substring(qi+1));
    }
    else
    {
      uri = Http.decodeUri(encuri);
      query = "";
    }

    // keep the encoded query string as well

    qi = encuri.indexOf('?');
    if (qi != -1)
    {
      this.encuri = encuri.substring(0, qi);
      encquery = encuri.substring(qi+1);
    }
    else
    {
      this.encuri = encuri;
      encquery = "";
    }

    String v = sin.readString('\r');
    if (v == null)
      return false;

    // The version text is stored as sent, for example "HTTP/1.1", and the numbers are parsed only
    // when asked for.
    setVersion(v);

    try
    {
      // discard newline character
      int c = sin.readByte();
      if (c != '\n')
        return false;
    }
    catch (IOException e) { return false; }

    return true;
  }

  /**
   * Return the method of this request.
   **/
  public String getMethod() { return method; }

  /**
   * Return the URI of this request.
   **/
  public String getUri() { return uri; }

  /**
   * Returns the encoded query in the URI.  Returns an empty string
   * if there is no query in the URI.
   **/
  public String getQuery() { return encquery; }

  /**
   * Returns the encoded query in the URI.  Returns an empty string
   * if there is no query in the URI.
   **/
  public String getEncodedQuery() { return encquery; }

  /**
   * Returns the decoded query in the URI.  Returns an empty string
   * if there is no query in the URI.
   **/
  public String getDecodedQuery() { return query; }

  /**
   * Set the authentication information for the request.
   **/
  public void setAuthInfo(AuthenticationInfo inf)
  {
    authInfo = inf;
  }

  /**
   * Return the authentication information for the request.
   **/
  public AuthenticationInfo getAuthInfo()
  {
    return authInfo;
  }

/////////////////////////////////////////////////////
// private stuff
/////////////////////////////////////////////////////

  private String method = null;
  private String uri = null;
  private String query = null;
  private String encuri = null;
  private String encquery = null;

  private AuthenticationInfo authInfo = null;
}
