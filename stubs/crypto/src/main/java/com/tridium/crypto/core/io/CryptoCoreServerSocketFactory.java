// Stand-in for the cryptoCore module's CryptoCoreServerSocketFactory: a JDK TLS server socket
// factory serving one key of the provider's key store, limited to a cipher suite group.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

public class CryptoCoreServerSocketFactory
  extends SSLServerSocketFactory
{
  /**
   * Makes an SSLContext for the protocol whose only key is certAlias (key password as the
   * store's); trustManagers null means the JDK's defaults.
   */
  public CryptoCoreServerSocketFactory(SecurityInfoProvider provider, String protocol,
                                       TlsCipherSuiteGroup group, String certAlias,
                                       TrustManager[] trustManagers)
    throws Exception
  {
    KeyStore ks = CoreCryptoManager.get(provider).getKeyStore().getKeyStore();
    if (!ks.isKeyEntry(certAlias))
      throw new KeyStoreException("no key '" + certAlias + "' in the key store");

    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(CoreCryptoManager.KEY_STORE_PASSWORD);
    KeyStore one = KeyStore.getInstance("PKCS12");
    one.load(null, null);
    one.setEntry(certAlias, ks.getEntry(certAlias, pp), pp);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(one, CoreCryptoManager.KEY_STORE_PASSWORD);
    SSLContext ctx = SSLContext.getInstance(protocol);
    ctx.init(kmf.getKeyManagers(), trustManagers, null);

    factory = ctx.getServerSocketFactory();
    List<String> groupSuites = Arrays.asList(group.getCipherSuites());
    defaultSuites = limit(factory.getDefaultCipherSuites(), groupSuites);
    supportedSuites = limit(factory.getSupportedCipherSuites(), groupSuites);
  }

  public String[] getDefaultCipherSuites()
  {
    return defaultSuites.clone();
  }

  public String[] getSupportedCipherSuites()
  {
    return supportedSuites.clone();
  }

  public ServerSocket createServerSocket(int port)
    throws IOException
  {
    return enable(factory.createServerSocket(port));
  }

  public ServerSocket createServerSocket(int port, int backlog)
    throws IOException
  {
    return enable(factory.createServerSocket(port, backlog));
  }

  public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
    throws IOException
  {
    return enable(factory.createServerSocket(port, backlog, address));
  }

  private ServerSocket enable(ServerSocket ss)
  {
    ((SSLServerSocket)ss).setEnabledCipherSuites(defaultSuites);
    return ss;
  }

  // keeps the JDK's order
  private static String[] limit(String[] suites, List<String> group)
  {
    List<String> l = new ArrayList<>();
    for (String s : suites)
    {
      if (group.contains(s))
        l.add(s);
    }
    return l.toArray(new String[0]);
  }

  private final SSLServerSocketFactory factory;
  private final String[] defaultSuites;
  private final String[] supportedSuites;
}
