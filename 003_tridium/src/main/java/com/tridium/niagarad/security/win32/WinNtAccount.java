/*
 * Holds one Windows account, such as those returned by the native lookups: its name, domain, fully
 * qualified name, whether a domain was given, a type bit set and a SID string. The is* predicates
 * read the type bits, and password checks go to a native routine keyed by the SID.
 */
package com.tridium.niagarad.security.win32;

public class WinNtAccount
{
  public WinNtAccount(String account, String domain, String fqName, boolean domainGiven, int type, String sidString)
  {
    this.account = account;
    this.domain = domain;
    this.fqName = fqName;
    this.domainGiven = domainGiven;
    this.type = type;
    this.sidString = sidString;
  }

  /** Return the SID string that identifies this account. */
  public String getSidString()
  {
    return sidString;
  }

  public int getType()
  {
    return type;
  }

  public String getAccount()
  {
    return account;
  }

  public String getFqName()
  {
    return fqName;
  }

  public boolean getDomainGiven()
  {
    return domainGiven;
  }

  public String getDomain()
  {
    return domain;
  }

  /** Return true if the given password is valid for this account. */
  public boolean isPasswordValid(String password)
  {
    // Only the SID identifies the account here, so the stored name and domain play no part in the
    // check.
    return Win32AuthUtil.isPasswordValid0(sidString, password);
  }

  public boolean exists()
  {
    // A type of zero means not found; any set bit, even ACCOUNT_USER alone, counts as existing.
    return (getType() != ACCOUNT_NOT_FOUND);
  }

  /**
   * Each predicate tests one bit, so a type of 0x21 makes both isLocal and isGroup true.
   */
  public boolean isLocal()
  {
    return ((getType() & ACCOUNT_LOCAL) > 0);
  }

  public boolean isDomain()
  {
    return ((getType() & ACCOUNT_DOMAIN) > 0);
  }

  public boolean isBuiltin()
  {
    return ((getType() & ACCOUNT_BUILTIN) > 0);
  }

  public boolean isWellknown()
  {
    return ((getType() & ACCOUNT_WELLKNOWN) > 0);
  }

  public boolean isUser()
  {
    return ((getType() & ACCOUNT_USER) > 0);
  }

  public boolean isGroup()
  {
    return ((getType() & ACCOUNT_GROUP) > 0);
  }

  private String account;
  private String domain;
  private String fqName;
  private boolean domainGiven;
  private int type;
  private String sidString;

  /**
   * The location, kind and builtin/wellknown flags use separate bits, so they can be ORed into one
   * type value.
   */
  public static int ACCOUNT_NOT_FOUND = 0x00;
  public static int ACCOUNT_LOCAL = 0x01;
  public static int ACCOUNT_DOMAIN = 0x02;
  public static int ACCOUNT_BUILTIN = 0x100;
  public static int ACCOUNT_WELLKNOWN = 0x200;
  public static int ACCOUNT_USER = 0x10;
  public static int ACCOUNT_GROUP = 0x20;
}
