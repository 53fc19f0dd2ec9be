package com.tridium.niagarad.security;

import com.tridium.niagarad.NiagaraDaemon;

/**
 * The daemon's own user: the "user" and "password" of daemon.properties (a "file" domain), with
 * admin rights. Subclasses add the accounts of an operating system.
 */
public class AuthenticationDomain
{
  public String getDomainType()
  {
    return "file";
  }

  public String getRealm()
  {
    return "daemon";
  }

  /**
   * Returns an admin AuthenticationInfo when user and password are the configured ones, else
   * null.  No user is accepted while none is configured.
   */
  public AuthenticationInfo makeAuthInfo(String user, String password)
  {
    // Read on every call, so a credential set by the auth servlet applies to the next login
    // without a restart.
    String u = NiagaraDaemon.props.getProperty("user");
    String p = NiagaraDaemon.props.getProperty("password");
    // The null checks come first: with no configured user or password, no request matches. Both
    // comparisons are case-sensitive.
    if (u == null || p == null || !u.equals(user) || !p.equals(password))
      return null;
    return new SimpleAuthenticationInfo(user, true);
  }

  /**
   * Returns the configured password when user is the configured user, else null.
   */
  public String getPassword(String user)
  {
    String u = NiagaraDaemon.props.getProperty("user");
    // Null whenever no user is configured, because u is null then.
    return (u != null && u.equals(user)) ? NiagaraDaemon.props.getProperty("password") : null;
  }
}
