package com.tridium.niagarad.http;

import com.tridium.niagarad.security.AuthenticationDomain;
import com.tridium.niagarad.security.AuthenticationInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP Basic authentication against an AuthenticationDomain.
 **/

public class Authenticator
{
  public Authenticator(AuthenticationDomain domain)
  {
    this.domain = domain;
  }

  /**
   * Returns the authentication of the request's Basic credential, or null
   * after putting a Basic challenge on the response when it has none or the
   * domain refuses it.
   **/
  public AuthenticationInfo makeAuthInfo(HttpRequest req, HttpResponse rep)
  {
    String auth = req.getField("Authorization");
    if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
    {
      try
      {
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

  private AuthenticationDomain domain;
}
