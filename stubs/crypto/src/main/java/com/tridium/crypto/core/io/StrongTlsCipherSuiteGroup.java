// Stand-in for the cryptoCore module's StrongTlsCipherSuiteGroup.
package com.tridium.crypto.core.io;

/**
 * Only AEAD suites with forward secrecy: the TLS 1.3 suites and (EC)DHE with GCM or ChaCha20.
 */
public class StrongTlsCipherSuiteGroup
  extends TlsCipherSuiteGroup
{
  static final String[] SUITES =
  {
    "TLS_AES_256_GCM_SHA384",
    "TLS_AES_128_GCM_SHA256",
    "TLS_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
  };

  public String[] getCipherSuites()
  {
    return SUITES.clone();
  }
}
