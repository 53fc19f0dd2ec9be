package com.tridium.niagarad.security.win32;

/**
 * static WinNT utility methods
 */
public class Win32AuthUtil
{
  /** Given an account name and a domain, find the account. */
  private static native WinNtAccount getAccountFromName0(String name, String domain);

  /** Get an xml string containing the groups of the given domain. */
  private static native String getAllGroupsXml0(String server, boolean keepConnection);

  /** Return true if the given password is valid for the given account. */
  static native boolean isPasswordValid0(String sid,
                                                 String password);

  /** Return the default user group for this computer. */
  private static native WinNtAccount getDefaultUserGroup0();

  /** Return the default administrator group for this computer. */
  private static native WinNtAccount getDefaultAdminGroup0();

  /** Given an account/password, return the corresponding WinNtAccount object. */
  private static native WinNtAccount getAccountFromCredentials0(String name,
                                                                String password,
                                                                boolean forceLocal);

  /** Given a computer/domain, return all the accounts that have local rights there
    * If computer and domain are null, present local user's computer.
    */
  private static native WinNtAccount[] getAccounts0(String computer,
                                                    String domain,
                                                    String ldapPath,
                                                    boolean keepConnection);

  /** Return the current computer's name. */
  private static native String getComputerName0();

  /** Return the current computer's domain. */
  private static native String getComputerDomain0();

  /** Return true if userSid is a member of groupSid. */
  private static native boolean isGroupMember0(String userSid, String groupSid);

  /** Get the computer name of the current computer. */
  public static String getComputerName()
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return "";

    // Off Windows this returns an empty string rather than null, so callers comparing against null
    // will not detect the missing name.
    return getComputerName0();
  }

  /** Get the computer's domain. */
  public static String getComputerDomain()
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return "";

    // Off Windows the result is an empty string, not null; the null checks in
    // Win32AuthenticationDomain therefore never fire on other platforms.
    return getComputerDomain0();
  }

  /** Get all the accounts in a computer/domain with the given ldapPath on LDAP systems.
   * Accounts with local rights to computer machine,
   * or on null domain, use current domain.
   * LdapPath can be empty to use defaults.
   * If keepConn, cache server connection.
   */
  public static WinNtAccount[] getAccounts(String computer,
                                           String domain,
                                           String ldapPath,
                                           boolean keepConn)
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return new WinNtAccount[0];

    // Run the static native call
    if (computer == null)
      computer = "";
    // Nulls become empty strings before the native call, so the native side never receives a null
    // for computer, domain or ldapPath; an empty computer and domain select the local user's
    // computer.
    if (domain == null)
      domain = "";
    if (ldapPath == null)
      ldapPath = "";

    // An empty array, never null from this branch, is what non-Windows callers see.
    return getAccounts0(computer,domain,ldapPath,keepConn);
  }

  /** Get the default user group for the current computer/domain. */
  public static WinNtAccount getDefaultUserGroup()
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return null;

    // Off Windows null is returned, and Win32AuthenticationDomain adds that null to its user group
    // list when no usable groups were supplied.
    return getDefaultUserGroup0();
  }

  /** Get the default admininstrator group for the current computer/domain. */
  public static WinNtAccount getDefaultAdminGroup()
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return null;

    return getDefaultAdminGroup0();
  }

  /** Return the WinNtAccount object for the given account/password credentials. */
  public static WinNtAccount getAccountFromCredentials(String name,
                                                       String password,
                                                       boolean forceLocal)
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return null;

    // Run the static native call
    if (name == null)
      name = "";
    // An empty password is passed to the native call rather than null.
    if (password == null)
      password = "";

    return getAccountFromCredentials0(name, password, forceLocal);
  }

  /** Given a predefined Account name and a domain or machine to find the account against
    * return the WinNTAccount.
    */
  public static WinNtAccount getAccountFromName(String accountName, String domain)
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return null;

    // Both names are normalized to empty strings, so the native lookup always receives non-null
    // arguments.
    if (accountName == null)
      accountName = "";
    if (domain == null)
      domain = "";
    return getAccountFromName0(accountName, domain);
  }

  /** Get an xml string containing all the groups of the given domain. */
  static public String getAllGroupsXml(String domain, boolean keepConn)
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return "";

    // Run the static native call
    if (domain == null)
      domain = "";

    // The domain argument is sent to the native call as the server parameter; an empty string
    // stands for the default.
    return getAllGroupsXml0(domain, keepConn);
  }

  /** Return true if user with sid  userSid is a member of groupSid.
    * If same sid, return true.
    */
  static public boolean isGroupMember(String userSid, String groupSid)
  {
    // Only do this on Windows
    if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
      return false;
    // Null SIDs become empty strings before the native membership test; the result for a missing
    // SID comes from the native side.
    if (userSid == null)
      userSid = "";
    if (groupSid == null)
      groupSid = "";
    // Off Windows this method always returns false, so no user can match any group there.
    return isGroupMember0(userSid, groupSid);
  }
}
