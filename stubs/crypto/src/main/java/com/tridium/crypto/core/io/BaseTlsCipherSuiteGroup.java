// Stand-in for the cryptoCore module's BaseTlsCipherSuiteGroup.
package com.tridium.crypto.core.io;

/**
 * The strong suites plus the older ones kept for compatibility: (EC)DHE with CBC, and RSA key
 * exchange (no forward secrecy).
 */
public class BaseTlsCipherSuiteGroup
  extends TlsCipherSuiteGroup
{
  private static final String[] MORE =
  {
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_RSA_WITH_AES_256_CBC_SHA256",
    "TLS_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_RSA_WITH_AES_256_CBC_SHA",
    "TLS_RSA_WITH_AES_128_CBC_SHA",
  };

  public String[] getCipherSuites()
  {
    String[] s = new String[StrongTlsCipherSuiteGroup.SUITES.length + MORE.length];
    System.arraycopy(StrongTlsCipherSuiteGroup.SUITES, 0, s, 0, StrongTlsCipherSuiteGroup.SUITES.length);
    System.arraycopy(MORE, 0, s, StrongTlsCipherSuiteGroup.SUITES.length, MORE.length);
    return s;
  }
}
