package com.tridium.niagarad.security.win32;

public class WinNtAuthIdentityA
{
  /** Constructed given an account name, password and domain. */
  public WinNtAuthIdentityA(String accountName, String password, String domain)
  {
    // The account lookup happens on construction through a native call; off Windows the account is
    // null.
    this.account = Win32AuthUtil.getAccountFromName(accountName, domain);
    this.password = password;
  }

  /** Return the account. */
  public WinNtAccount getAccount()
  {
    return account;
  }

  /** Return the password. */
  public String getPassword()
  {
    return password;
  }

  private WinNtAccount account;
  private String password;
}
