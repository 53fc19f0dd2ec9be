/*
 * Sends one HTTP request to the daemon at a fixed host and port. When the server answers 401, it
 * builds a DaemonAuthenticator from the stored user and password and repeats the request on the
 * same HttpConnection. Callers set the method and URI with the setters before calling connect,
 * because connect reads those fields on each attempt. The status of the final answer that is not a
 * 401 is kept for getStatusCode.
 */
package com.tridium.niagarad.test.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NiagaraDaemonClientSession {
  //////////////////////////////////////////////////////////
  //ctor
  //////////////////////////////////////////////////////////
  public NiagaraDaemonClientSession (String host, int port, String user, String password) {
    this.port = port;
    this.host = host;
    this.user = user;
    this.password = password;

  }


  //////////////////////////////////////////////////////////
  //Setters, Getters
  //////////////////////////////////////////////////////////
  public void setURI (String uri) {
    this.uri = uri;
  }

  public void setMethod (String method) {
    this.method = method;
  }

  /**
   * Holds the status of the last request that connect returned normally. It stays 0, or keeps an
   * earlier value, when connect ended by IOException or HttpException.
   */
  public int getStatusCode () {
    return statusCode;
  }


  //////////////////////////////////////////////////////////////////
  // Connection
  //////////////////////////////////////////////////////////////////

  public HttpConnection connect () throws HttpException {
    return connect (0L, null);
  }

  public HttpConnection connect (long payloadSize, InputStream payload) throws HttpException {
    HttpConnection conn = null;
    int status = 0;
    DaemonAuthenticator auth = null;
    boolean failed = false;

    // A null URI becomes the empty string, so HttpConnection and the authenticator always receive
    // a string.
    if (uri == null) uri = "";
    try {

      for (;;) {
        // The first pass opens the connection with conn.connect(60000) and does not pass the
        // payload. Later passes reuse the open connection and issue a new request on it.
        if (conn == null) {
          conn = new HttpConnection (host, port, uri);

          if (method != null) conn.setRequestMethod (method);
          status = conn.connect (60000);
        } else {
          // failed holds what setAuthorization returned for this attempt. With no authenticator
          // yet it is false, so a first 401 always leads to an authentication try rather than an
          // exception.
          if (auth == null) failed = false;
          else failed = auth.setAuthorization (conn, uri);
          if (method != null) conn.setRequestMethod (method);


          // For POST the payloadSize bytes go through post. postComplete is called, replacing the
          // status, only when post returned 299 or below.
          if ((method != null) && (method.equals ("POST"))) {
            status = conn.post (uri, null, payloadSize, payload);

            if (status <= 299) status = conn.postComplete ();
          } else status = conn.newRequest (uri);
        }

        // if unauthorized, then try to authenticate
        if (status == 401) {
          // read the input stream (so that we can re-use this connection)
          readFully (conn);

          // if we tried earlier, and failed
          if (failed) {
            conn.close ();
            throw new HttpException (status);
          }

          // build an Authenticator and set credentials
          auth = DaemonAuthenticator.make (auth, this.host, this.port, "TEST", conn);
          // The previous authenticator is handed to make so a repeat challenge builds on the
          // earlier attempt. The credentials are set before looping back to resend.
          auth.setCredentials (user, password);

          continue;
        }
        statusCode = status;
        return conn;

      }
    } catch (IOException e) {
      // An IOException is printed, and the connection is returned without updating statusCode. The
      // connection may be null if creating or opening it failed.
      e.printStackTrace ();
    }
    return conn;
  }


  /**
   * Drains the response body in 1024-byte chunks until read returns 0 or less, and decodes it with
   * the platform default charset. Any exception yields null, and connect ignores the result.
   */
  private String readFully (HttpConnection c) {
    try {
      byte[] temp = new byte[1024];
      BufferedInputStream in = new BufferedInputStream (c.getInputStream ());
      ByteArrayOutputStream bo = new ByteArrayOutputStream ();
      int read;

      while ((read = in.read (temp, 0, temp.length)) > 0) {
        bo.write (temp, 0, read);
      }

      return bo.toString ();
    } catch (Exception e) {
    }
    return null;
  }


  //////////////////////////////////////////////////////////
  //Attributes
  //////////////////////////////////////////////////////////
  private int port = 0;
  private String
    host = null,
    user = null,
    password = null,
    method = null,
    uri = null;
  private int statusCode = 0;

}
