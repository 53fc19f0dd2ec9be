// Stand-in for the cryptoCore module's CoreCryptoManager: the key store of a security info
// provider, read with the JDK.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Opens the PKCS12 key store at <baseDir>/security/keystore.p12 (store and key password
 * "changeit"), made by the README's keytool command.
 */
public class CoreCryptoManager
{
  public static final String KEY_STORE_PATH = "security/keystore.p12";
  public static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

  public static CoreCryptoManager get(SecurityInfoProvider provider)
  {
    return new CoreCryptoManager(provider);
  }

  private CoreCryptoManager(SecurityInfoProvider provider)
  {
    this.provider = provider;
  }

  public CoreKeyStore getKeyStore()
    throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(provider.getBaseDir(), KEY_STORE_PATH)))
    {
      ks.load(in, KEY_STORE_PASSWORD);
    }
    return new CoreKeyStore(ks);
  }

  private final SecurityInfoProvider provider;
}
