package com.tridium.niagarad.security;

/**
 * Who a request was authenticated as.
 */
public interface AuthenticationInfo
{
  public String getUserName();

  /**
   * True grants admin rights; the file domain gives them to its one configured user.
   */
  public boolean isAdmin();
}
