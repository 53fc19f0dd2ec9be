// Stand-in for the cryptoCore module's security info provider: what CoreCryptoManager and
// CryptoCoreServerSocketFactory are given to find the key store (NiagaraDaemon.getSecurityInfoProvider()).
package com.tridium.crypto.core.io;

import java.io.File;

/**
 * Names the base directory (baja.home) under which the key store lives.
 */
public class SecurityInfoProvider
{
  public SecurityInfoProvider(File baseDir)
  {
    this.baseDir = baseDir;
  }

  public File getBaseDir()
  {
    return baseDir;
  }

  private final File baseDir;
}
