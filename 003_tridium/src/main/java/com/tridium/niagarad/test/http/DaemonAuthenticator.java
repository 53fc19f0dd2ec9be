package com.tridium.niagarad.test.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Answers the daemon's Basic challenge with the session's user and password. A Basic credential
 * is sent once: if the daemon refuses it, the session gives up.
 */
public class DaemonAuthenticator
{
  /**
   * Returns the authenticator for a 401 on conn; the one already made for this session, if any.
   */
  public static DaemonAuthenticator make(DaemonAuthenticator prev, String host, int port, String s, HttpConnection conn)
  {
    return (prev != null) ? prev : new DaemonAuthenticator();
  }

  public void setCredentials(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  /**
   * Sets the Authorization header for the next request on conn. Returns true: the credential is
   * final, so another 401 means it was refused.
   */
  public boolean setAuthorization(HttpConnection conn, String uri)
  {
    String credential = user + ":" + password;
    conn.setRequestHeader("Authorization",
      "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8)));
    return true;
  }

  private String user;
  private String password;
}
