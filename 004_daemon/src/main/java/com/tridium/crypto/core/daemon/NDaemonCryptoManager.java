/*
 * Supplies the Niagara daemon's crypto services: its key store and its TLS server socket
 * factories, both built from the daemon's security info provider. The constructor and both public
 * methods first check that the baja.home system property is set, and throw
 * IllegalArgumentException if it is not. Because each entry point repeats the check, it holds even
 * if the property is cleared after construction.
 */
package com.tridium.crypto.core.daemon;

import com.tridium.crypto.core.io.BaseTlsCipherSuiteGroup;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoCoreServerSocketFactory;
import com.tridium.crypto.core.io.StrongTlsCipherSuiteGroup;
import com.tridium.crypto.core.io.TlsCipherSuiteGroup;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.crypto.DaemonCryptoManager;

import java.security.KeyStore;

import javax.net.ServerSocketFactory;

public class NDaemonCryptoManager
  extends DaemonCryptoManager
{
  public NDaemonCryptoManager()
    throws Exception
  {
    if (System.getProperty("baja.home") == null)
    {
      throw new IllegalArgumentException("baja.home not defined");
    }
  }

  public KeyStore getKeyStore()
    throws Exception
  {
    if (System.getProperty("baja.home") == null)
    {
      throw new IllegalArgumentException("baja.home not defined");
    }
    // Unwraps the core manager's key store holder so callers get a plain java.security KeyStore.
    return CoreCryptoManager.get(NiagaraDaemon.getSecurityInfoProvider()).getKeyStore().getKeyStore();
  }

  public ServerSocketFactory getServerSocketFactory(String protocol, String certAlias, boolean strong)
    throws Exception
  {
    if (System.getProperty("baja.home") == null)
    {
      throw new IllegalArgumentException("baja.home not defined");
    }

    //the daemon uses the strong cipher suite group unless strong is false,
    //in which case it falls back to the base group and logs a warning.
    TlsCipherSuiteGroup cipherSuiteGroup;
    if (strong)
    {
      cipherSuiteGroup = new StrongTlsCipherSuiteGroup();
    }
    else
    {
      NiagaraDaemon.getLogBuffer().warning("niagarad configured to use base cipher suites");
      cipherSuiteGroup = new BaseTlsCipherSuiteGroup();
    }

    // The protocol and certAlias pass through unchanged (for example "TLSv1" and "tridium" from
    // the test), and the last argument is always null.
    return new CryptoCoreServerSocketFactory(NiagaraDaemon.getSecurityInfoProvider(), protocol, cipherSuiteGroup, certAlias, null);
  }

}
