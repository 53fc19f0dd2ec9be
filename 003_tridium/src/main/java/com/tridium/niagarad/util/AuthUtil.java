package com.tridium.niagarad.util;

import com.tridium.niagarad.http.Authenticator;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.security.AuthenticationInfo;
import com.tridium.niagarad.security.SimpleAuthenticationInfo;

/**
 * Authenticates a request for servlets that do their own checks.  As in ServiceThread, no
 * authenticator means every request is accepted as the anonymous admin.
 */
public class AuthUtil {

  /**
   * Returns true when the request carries any accepted credential.
   */
  public static boolean authUser(Authenticator auth, HttpRequest req, HttpResponse res) {
    return makeAuthInfo(auth, req, res) != null;
  }

  /**
   * Returns true when the request carries the credential of an admin.
   */
  public static boolean authAdmin(Authenticator auth, HttpRequest req, HttpResponse res) {
    AuthenticationInfo ai = makeAuthInfo(auth, req, res);
    return ai != null && ai.isAdmin();
  }

  private static AuthenticationInfo makeAuthInfo(Authenticator auth, HttpRequest req, HttpResponse res) {
    AuthenticationInfo ai = (auth == null) ? new SimpleAuthenticationInfo("anonymous", true) : auth.makeAuthInfo(req, res);
    req.setAuthInfo(ai);
    return ai;
  }
}
