package com.tridium.niagarad.test.http;

import com.tridium.niagarad.http.Authenticator;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

/**
 * Answers the daemon's challenge with the session's user and password: HTTP Digest (RFC 2617,
 * MD5, qop=auth) when the daemon asks for Digest, else Basic. A credential is sent once: if the
 * daemon refuses it, the session gives up.
 */
public class DaemonAuthenticator
{
  /**
   * Returns the authenticator for a 401 on conn; the one already made for this session, if any.
   */
  public static DaemonAuthenticator make(DaemonAuthenticator prev, String host, int port, String s, HttpConnection conn)
  {
    if (prev != null)
      return prev;
    DaemonAuthenticator a = new DaemonAuthenticator();
    a.challenge = conn.getResponseHeader("WWW-Authenticate");
    return a;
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
    if (challenge != null && challenge.regionMatches(true, 0, "Digest ", 0, 7))
    {
      conn.setRequestHeader("Authorization", digest(challenge, conn.getRequestMethod(), uri, user, password));
      return true;
    }
    String credential = user + ":" + password;
    conn.setRequestHeader("Authorization",
      "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8)));
    return true;
  }

  /**
   * Returns the Authorization value answering a Digest challenge for a request of method on uri.
   */
  public static String digest(String challenge, String method, String uri, String user, String password)
  {
    HashMap p = Authenticator.parseParams(challenge.substring(7));
    String realm = (String)p.get("realm");
    String nonce = (String)p.get("nonce");
    String cnonce = Long.toHexString(new SecureRandom().nextLong());
    String nc = "00000001";
    String ha1 = Authenticator.md5(user + ":" + realm + ":" + password);
    String ha2 = Authenticator.md5(method + ":" + uri);
    String response = Authenticator.md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
    String a = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri +
               "\", algorithm=MD5, qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + response + "\"";
    if (p.get("opaque") != null)
      a += ", opaque=\"" + p.get("opaque") + "\"";
    return a;
  }

  private String challenge;
  private String user;
  private String password;
}
