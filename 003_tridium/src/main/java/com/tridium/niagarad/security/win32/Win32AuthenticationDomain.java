package com.tridium.niagarad.security.win32;

import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.security.AuthenticationDomain;
import com.tridium.niagarad.security.AuthenticationInfo;

import java.util.ArrayList;

/**
 * AuthenticationDomain that authenticates users against the native Windows accounts
 * of the computer or its domain.
 * @see com.tridium.niagarad.security.win32.Win32AuthenticationInfo
 * @see com.tridium.niagarad.security.AuthenticationDomain
 * @see com.tridium.niagarad.security.AuthenticationInfo
 */
public class Win32AuthenticationDomain
        extends AuthenticationDomain
{
  /**
   * This method returns an "native" domain type.
   */
  @Override
  public String getDomainType()
  {
    return "native";
  }

  /**
   * @return the domain if available, else the computer name.
   */
  @Override
  public String getRealm()
  {
    return realm;
  }

  /**
   * @param ui        an ErrorHandler through which we can pass error information.
   * @param userName  the user name.
   * @param password  the password.
   * Make an AuthenticationInfo object based on the username and password from the login screen. We observe the following precedence:
   * -if the user name is in the Administrators group, make an Administrator
   * -else if the user name is in the basic user group, just make a user.
   * @return the Win32AuthenticationInfo object or null if none can be made.
   */
  public AuthenticationInfo makeAuthInfo(ErrorHandler ui,
                                         String userName,
                                         String password)
  {
    // First try the basic username/password.
    AuthenticationInfo result = super.makeAuthInfo(userName, password);
    // A non-null result from the superclass takes precedence, and no Windows lookup happens.
    if (result != null)
    {
      return result;
    }
    else
    {
            /* If it didn't work, try the default domain.
             * The username can be a WinNT account name such as DOMAIN\Administrator
             */
      if ((userName == null) || (userName.length() == 0))
        return null;
      else if (password == null)
        return null;

      // The first lookup uses the configured realm, which is either the computer name or the
      // computer domain.
      WinNtAuthIdentityA identity = new WinNtAuthIdentityA(userName, password, realm);
      // A null account means the lookup produced nothing, which is treated as a failed login.
      if (identity.getAccount() == null)
        return null;

      Win32AuthenticationInfo win32AuthInfo = null;
      if (identity.getAccount().isPasswordValid(password))
      {
        // The user gets info only if they belong to a configured admin or user group; otherwise
        // make returns null despite the valid password.
        win32AuthInfo = Win32AuthenticationInfo.make(ui, identity, userGroups, adminGroups);
      }
      // We failed and no domain was given, so try the other realm.
      else if (identity.getAccount().getDomainGiven() == false)
      {
        // When the realm was the computer name, the fallback tries the computer domain, and
        // otherwise it tries the computer name, so each realm is attempted at most once.
        if (local)
        {
          // Check whether we have a domain since there are localized installations with no domain
          String computerDomain = Win32AuthUtil.getComputerDomain();
          // Off Windows getComputerDomain returns an empty string, so this check only guards
          // against a null coming from the native call.
          if (computerDomain != null)
          {
            identity = new WinNtAuthIdentityA(userName, password, computerDomain);
            if (identity.getAccount() != null && identity.getAccount().isPasswordValid(password))
            {
              win32AuthInfo = Win32AuthenticationInfo.make(ui, identity, userGroups, adminGroups);
            }
          }
        }
        else
        {
          // The realm was the computer domain, so try checking the local computer.
          String computerName = Win32AuthUtil.getComputerName();
          identity = new WinNtAuthIdentityA(userName, password, computerName);
          if (identity.getAccount() != null && identity.getAccount().isPasswordValid(password))
          {
            win32AuthInfo = Win32AuthenticationInfo.make(ui, identity, userGroups, adminGroups);
          }
        }
      }
      // Null here means the password check failed in every realm tried, or the user was in no
      // configured group.
      return win32AuthInfo;
    }
  }

  /**
   * @param ui          an ErrorHandler through which we can pass error information.
   * @param identity    the WinNtAuthIdentityA object.
   * @return the Win32AuthenticationInfo object or null if none can be made.
   */
  public AuthenticationInfo makeAuthInfo(ErrorHandler ui,
                                         WinNtAuthIdentityA identity)
  {
    // check the password
    if (identity.getAccount().isPasswordValid(identity.getPassword()))
    {
      // The identity's account must be non-null, because it is dereferenced without a check.
      return Win32AuthenticationInfo.make(ui, identity, userGroups, adminGroups);
    }
    else
    {
      return null;
    }
  }

  /**
   * @return the Win32AuthenticationInfo object or null if none found.
   */
  @Override
  public AuthenticationInfo makeAuthInfo(String userName, String password)
  {
    // This overload always routes through the ErrorHandler given at construction.
    return this.makeAuthInfo(defaultHandler, userName, password);
  }

  /**
   * @param handler             The default ErrorHandler object to be used when the makeAuthInfo(String name, String password) call is made (no ErrorHandler supplied with it.) used in logging messages.
   * @param computerDomainOnly  Specifies that only the local computer domain will be used for authentication purposes.
   * @param defaultUserGroups the user groups; entries that are not groups are ignored.
   * @param defaultAdminGroups the administrator groups; entries that are not groups are ignored.
   * Constructor that creates a new instance of a  AuthenticationDomain subclass.
   */
  protected Win32AuthenticationDomain(ErrorHandler handler,
                                      boolean computerDomainOnly,
                                      WinNtAccount[] defaultUserGroups,
                                      WinNtAccount[] defaultAdminGroups)
  {
    local = computerDomainOnly;
    defaultHandler = handler; //error handler

    String computerName = Win32AuthUtil.getComputerName();
    String computerDomain = Win32AuthUtil.getComputerDomain();
    userGroups = null;
    adminGroups = null;

    // A null domain forces local mode, so local always reflects whether realm holds the computer
    // name.
    if (local || (computerDomain == null))
    {
      realm = computerName;
      local = true;
    }
    else
    {
      realm = computerDomain;
      local = false;
    }

    // create the userGroups
    if (defaultUserGroups != null)
    {
      for (int i = 0; i < defaultUserGroups.length; i++)
      {
        // Entries are dereferenced without a null check, so a null element throws
        // NullPointerException; non-group accounts are skipped.
        if (defaultUserGroups[i].isGroup())
        {
          if (userGroups == null)
          {
            userGroups = new ArrayList();
          }
          userGroups.add(defaultUserGroups[i]);
        }
      }
    }
    // The lists are allocated lazily, so null here means no group was supplied; the computer
    // default is then used, and that default can be null off Windows.
    if (userGroups == null)
    {
      userGroups = new ArrayList();
      userGroups.add(Win32AuthUtil.getDefaultUserGroup());
    }

    // create the adminGroups
    if (defaultAdminGroups != null)
    {
      for (int i = 0; i < defaultAdminGroups.length; i++)
      {
        if (defaultAdminGroups[i].isGroup())
        {
          if (adminGroups == null)
          {
            adminGroups = new ArrayList();
          }
          adminGroups.add(defaultAdminGroups[i]);
        }
      }
    }
    // The same fallback applies to admin groups, so neither list is ever empty after construction.
    if (adminGroups == null)
    {
      adminGroups = new ArrayList();
      adminGroups.add(Win32AuthUtil.getDefaultAdminGroup());
    }
  }

  /**
   * @param handler the default ErrorHandler object to be used when the makeAuthInfo(String name, String password) call is made (no ErrorHandler supplied with it.)
   * @param computerDomainOnly  Specifies that only the local computer domain will be used for authentication purposes.
   * @param defaultUserGroups user groups
   * @param defaultAdminGroups the administrator groups.
   * @return Win32AuthenticationDomain.
   */
  public static Win32AuthenticationDomain make(ErrorHandler handler,
                                               boolean computerDomainOnly,
                                               WinNtAccount[] defaultUserGroups,
                                               WinNtAccount[] defaultAdminGroups)
  {
    return new Win32AuthenticationDomain(handler, computerDomainOnly, defaultUserGroups, defaultAdminGroups);
  }

  protected String realm;
  protected ArrayList userGroups;
  protected ArrayList adminGroups;
  protected boolean local;
  protected ErrorHandler defaultHandler;
}
