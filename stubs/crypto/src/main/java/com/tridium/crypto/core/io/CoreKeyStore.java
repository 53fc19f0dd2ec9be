// Stand-in for the cryptoCore module's key store wrapper returned by
// CoreCryptoManager.getKeyStore().
package com.tridium.crypto.core.io;

import java.security.KeyStore;

public class CoreKeyStore
{
  CoreKeyStore(KeyStore keyStore)
  {
    this.keyStore = keyStore;
  }

  public KeyStore getKeyStore()
  {
    return keyStore;
  }

  private final KeyStore keyStore;
}
