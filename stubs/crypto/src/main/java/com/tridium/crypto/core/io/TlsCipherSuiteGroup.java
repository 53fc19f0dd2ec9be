// Stand-in for the cryptoCore module's TlsCipherSuiteGroup: a named set of TLS cipher suites
// (JDK names) a server socket factory is limited to.
package com.tridium.crypto.core.io;

public abstract class TlsCipherSuiteGroup
{
  public abstract String[] getCipherSuites();
}
