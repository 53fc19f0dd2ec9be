package com.tridium.niagarad.security.win32;

import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.security.SimpleAuthenticationInfo;

import java.util.ArrayList;

/**
 * This class implements the AuthenticationInfo class for use on the native machine.
 */
public class Win32AuthenticationInfo
        extends SimpleAuthenticationInfo
{
  /**
   * This method gets the WinNtAuthIdentityA object.
   * @return WinNtAuthIdentityA authenticationInfo object
   */
  public WinNtAuthIdentityA getIdentity()
  {
    return identity;
  }

  /**
   * This method makes a Win32AuthenticationInfo object
   * Be certain to instance it as an administrator if necessary.
   * @param ui an ErrorHandler through which we can pass error information.
   * @param identity WinNtAuthIdentityA
   * @param userGroups WinNtAccount groups
   * @param adminGroups WinNtAccount groups
   * @return Win32AuthenticationInfo object
   */
  static Win32AuthenticationInfo make(ErrorHandler ui,
                                      WinNtAuthIdentityA identity,
                                      ArrayList userGroups,
                                      ArrayList adminGroups)
  {
    //this routine gets called during authentication before
    //a user session exists. Be certain to instance it
    //as an administrator if necessary.

    // If user in a valid admin group, then create an admin objet.
    for (int i = 0; i < adminGroups.size(); i++)
    {
      // The admin groups are checked first, so a user who is in both kinds of group always gets
      // admin rights.
      if (Win32AuthUtil.isGroupMember(identity.getAccount().getSidString(), ((WinNtAccount) adminGroups.get(i)).getSidString()))
      {
        return new Win32AuthenticationInfo(identity, true);
      }
    }

    // If user in a user group, then create a user object.
    for (int i = 0; i < userGroups.size(); i++)
    {
      if (Win32AuthUtil.isGroupMember(identity.getAccount().getSidString(), ((WinNtAccount) userGroups.get(i)).getSidString()))
      {
        // This runs only if no admin group matched.
        return new Win32AuthenticationInfo(identity, false);
      }
    }

    // Null means the user is in no configured group, even though the password was valid.
    return null;
  }

  /**
   * This method Constructs a Win32AuthenticationInfo object using the identity and isAdmin.
   * @param identity WinNtAuthIdentityA
   * @param isAdmin true if this instance has admin rights.
   */
  private Win32AuthenticationInfo(WinNtAuthIdentityA identity, boolean isAdmin)
  {
    super(identity.getAccount().getAccount(), isAdmin);
    // The stored identity is rebuilt from the account's fully qualified name and domain, which
    // triggers a second native account lookup.
    this.identity = new WinNtAuthIdentityA(identity.getAccount().getFqName(),
            identity.getPassword(),
            identity.getAccount().getDomain());
  }

  WinNtAuthIdentityA identity;
}
