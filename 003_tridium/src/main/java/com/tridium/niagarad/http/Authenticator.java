package com.tridium.niagarad.http;

import com.tridium.niagarad.security.AuthenticationDomain;
import com.tridium.niagarad.security.AuthenticationInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

/**
 * HTTP authentication against an AuthenticationDomain: Digest (RFC 2617,
 * MD5, qop=auth, nonces made here) for a "file" domain, whose passwords
 * are known, and Basic for the operating system's accounts.
 **/

public class Authenticator
{
  public Authenticator(AuthenticationDomain domain)
  {
    this.domain = domain;
    // Digest needs the clear password to compute HA1, which only a "file" domain gives through
    // getPassword.
    this.digest = domain.getDomainType().equals("file");
    // A fresh random secret per instance means nonces from another Authenticator instance fail
    // isOwnNonce, and the client is challenged again.
    byte[] b = new byte[16];
    new SecureRandom().nextBytes(b);
    secret = hex(b);
  }

  public AuthenticationDomain getDomain() { return domain; }

  /**
   * Returns the scheme requests are checked with: "digest" or "basic".
   **/
  public String getScheme() { return digest ? "digest" : "basic"; }

  /**
   * Returns the authentication of the request's credential, or null
   * after putting a challenge on the response when it has none or the
   * domain refuses it.
   **/
  public AuthenticationInfo makeAuthInfo(HttpRequest req, HttpResponse rep)
  {
    String auth = req.getField("Authorization");
    if (digest)
    {
      AuthenticationInfo ai = (auth == null) ? null : checkDigest(req.getMethod(), auth);
      if (ai != null)
        return ai;
      // Each challenge carries a new nonce, which the client uses on its retry.
      rep.setField("WWW-Authenticate", "Digest realm=\"" + domain.getRealm() + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + makeNonce() + "\"");
      return null;
    }
    if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
    {
      try
      {
        // The credential is base64 of "user:password". It is split at the first colon, so a
        // password may hold colons.
        String cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = cred.indexOf(':');
        if (colon != -1)
        {
          AuthenticationInfo ai = domain.makeAuthInfo(cred.substring(0, colon), cred.substring(colon+1));
          if (ai != null)
            return ai;
        }
      }
      catch (IllegalArgumentException e)
      {
        // not base64: refused like a wrong credential
      }
    }
    rep.setField("WWW-Authenticate", "Basic realm=\"" + domain.getRealm() + "\"");
    return null;
  }

  /**
   * Returns the authentication of a Digest credential whose response
   * matches the domain's password for its user, its realm and one of our
   * nonces, else null.
   **/
  private AuthenticationInfo checkDigest(String method, String auth)
  {
    // Only the Digest scheme is accepted here; a Basic header returns null and draws a Digest
    // challenge.
    if (!auth.regionMatches(true, 0, "Digest ", 0, 7))
      return null;
    HashMap p = parseParams(auth.substring(7));
    String user = (String)p.get("username");
    String realm = (String)p.get("realm");
    String nonce = (String)p.get("nonce");
    String uri = (String)p.get("uri");
    String nc = (String)p.get("nc");
    String cnonce = (String)p.get("cnonce");
    String response = (String)p.get("response");
    String algorithm = (String)p.get("algorithm");
    // Only qop=auth is accepted, so nc and cnonce are required. A missing algorithm counts as MD5.
    if (user == null || uri == null || nc == null || cnonce == null || response == null ||
        !"auth".equals(p.get("qop")) || !domain.getRealm().equals(realm) || !isOwnNonce(nonce) ||
        (algorithm != null && !algorithm.equalsIgnoreCase("MD5")))
      return null;
    String password = domain.getPassword(user);
    if (password == null)
      return null;
    // qop=auth: response = MD5(HA1:nonce:nc:cnonce:auth:HA2), where HA1 = MD5(user:realm:password)
    // and HA2 = MD5(method:uri).
    String ha1 = md5(user + ":" + realm + ":" + password);
    String ha2 = md5(method + ":" + uri);
    String expected = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
    // Constant-time compare. Our hex is lower-case, so the client's response is lower-cased to
    // match.
    if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), response.toLowerCase().getBytes(StandardCharsets.UTF_8)))
      return null;
    return domain.makeAuthInfo(user, password);
  }

  /**
   * A nonce is the time it was made and a hash of that time with this
   * authenticator's secret, so only nonces made here verify.
   **/
  private String makeNonce()
  {
    // The time is in hex: for t "1a2b" the nonce is "1a2b." followed by md5("1a2b:" + secret).
    String t = Long.toHexString(System.currentTimeMillis());
    return t + "." + md5(t + ":" + secret);
  }

  private boolean isOwnNonce(String nonce)
  {
    int dot = (nonce == null) ? -1 : nonce.indexOf('.');
    // dot > 0 rejects a null nonce and an empty time part. The hash is recomputed and the whole
    // nonce compared.
    return dot > 0 && nonce.equals(nonce.substring(0, dot) + "." + md5(nonce.substring(0, dot) + ":" + secret));
  }

  /**
   * Parses the name=value and name="quoted value" pairs of a Digest
   * header; names are lower-cased.
   **/
  public static HashMap parseParams(String s)
  {
    HashMap p = new HashMap();
    int i = 0;
    int n = s.length();
    while (i < n)
    {
      // Skips the spaces and commas between pairs.
      while (i < n && (s.charAt(i) == ' ' || s.charAt(i) == ','))
        i++;
      // Parsing ends when no '=' follows; a trailing fragment without one is dropped.
      int eq = s.indexOf('=', i);
      if (eq == -1)
        break;
      String name = s.substring(i, eq).trim().toLowerCase();
      StringBuffer v = new StringBuffer();
      i = eq + 1;
      if (i < n && s.charAt(i) == '"')
      {
        for (i++; i < n && s.charAt(i) != '"'; i++)
        {
          // A backslash takes the next character literally, so \" stays inside the value.
          if (s.charAt(i) == '\\' && i + 1 < n)
            i++;
          v.append(s.charAt(i));
        }
        // Steps over the closing quote.
        i++;
      }
      else
      {
        for (; i < n && s.charAt(i) != ','; i++)
          v.append(s.charAt(i));
      }
      // A repeated name keeps its last value.
      p.put(name, v.toString().trim());
    }
    return p;
  }

  public static String md5(String s)
  {
    try
    {
      return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e)
    {
      // Every Java platform must provide MD5, so this is not reached in practice.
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

  private AuthenticationDomain domain;
  private boolean digest;
  private String secret;
}
