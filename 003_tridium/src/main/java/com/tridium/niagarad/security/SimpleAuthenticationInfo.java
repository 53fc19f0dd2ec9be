package com.tridium.niagarad.security;

/**
 * An authenticated user name, with or without admin rights.
 */
public class SimpleAuthenticationInfo
        implements AuthenticationInfo
{
  /**
   * Both values are fixed here; no method changes a user's rights afterwards.
   */
  public SimpleAuthenticationInfo(String userName, boolean isAdmin)
  {
    this.userName = userName;
    this.isAdmin = isAdmin;
  }

  public String getUserName()
  {
    return userName;
  }

  public boolean isAdmin()
  {
    return isAdmin;
  }

  private String userName;
  private boolean isAdmin;
}
