package com.tridium.niagarad.test.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
    HashMap p = params(challenge.substring(7));
    String realm = (String)p.get("realm");
    String nonce = (String)p.get("nonce");
    byte[] b = new byte[8];
    new SecureRandom().nextBytes(b);
    String cnonce = hex(b);
    String nc = "00000001";
    String ha1 = md5(user + ":" + realm + ":" + password);
    String ha2 = md5(method + ":" + uri);
    String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
    String a = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri +
               "\", algorithm=MD5, qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + response + "\"";
    if (p.get("opaque") != null)
      a += ", opaque=\"" + p.get("opaque") + "\"";
    return a;
  }

  /**
   * The name=value and name="quoted value" pairs of a challenge; names are lower-cased.
   */
  private static HashMap params(String s)
  {
    HashMap p = new HashMap();
    int i = 0;
    while (i < s.length())
    {
      while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ','))
        i++;
      int eq = s.indexOf('=', i);
      if (eq == -1)
        break;
      String name = s.substring(i, eq).trim().toLowerCase();
      StringBuffer v = new StringBuffer();
      i = eq + 1;
      boolean quoted = i < s.length() && s.charAt(i) == '"';
      if (quoted)
        i++;
      for (; i < s.length() && (quoted ? s.charAt(i) != '"' : s.charAt(i) != ','); i++)
      {
        if (quoted && s.charAt(i) == '\\' && i + 1 < s.length())
          i++;
        v.append(s.charAt(i));
      }
      if (quoted)
        i++;
      p.put(name, v.toString().trim());
    }
    return p;
  }

  private static String md5(String s)
  {
    try
    {
      return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] b)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++)
      sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
    return sb.toString();
  }

  private String challenge;
  private String user;
  private String password;
}
