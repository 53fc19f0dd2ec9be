/*
 * Manual check of the daemon's TLS setup. Main requires baja.home and then starts a Niagara daemon
 * on a background thread. It then asks the DaemonCryptoManager instance for a strong TLSv1 server
 * socket factory with the alias "tridium", and prints that factory's default cipher suites.
 */
package com.tridium.crypto.core.daemon.test;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.crypto.DaemonCryptoManager;

import java.io.File;

import javax.net.ssl.SSLServerSocketFactory;

public class DaemonCryptoTest
{
  // left null when baja.home is missing so main can print the usage text
  private final static File DAEMON_BASE_DIR =
    System.getProperty("baja.home") == null ? null : new File(System.getProperty("baja.home"));

  public static void main(String args[])
    throws Exception
  {
    if (System.getProperty("baja.home") == null)
    {
      usage();
      // Exits with -1 before any daemon thread is started.
      System.exit(-1);
    }

    new DaemonCryptoTest().start();
  }

  private final void start()
    throws Exception
  {
    setUp();
    // Starts right after the daemon thread, without waiting for the daemon to finish starting.
    testSocketFactory();
  }

  private final void setUp()
    throws Exception
  {
    dt = new DaemonThread();
    dt.start();
  }

  private final void testSocketFactory()
    throws Exception
  {
    System.out.println("testSocketFactory:");
    // Passing true selects the strong cipher suite group, and the cast expects the returned
    // factory to be an SSLServerSocketFactory.
    SSLServerSocketFactory ssf = (SSLServerSocketFactory) DaemonCryptoManager.getInstance().getServerSocketFactory("TLSv1", "tridium", true);
    System.out.println("  Default Cipher Suites");
    String[] ss = ssf.getDefaultCipherSuites();
    for (int i = 0; i < ss.length; i++)
    {
      System.out.println("  - " + ss[i]);
    }
  }

  private class DaemonThread extends Thread
  {
    public void run()
    {
      // Runs the daemon on this separate thread, with the native platform provider class name as
      // its only argument.
      NiagaraDaemon.main(new String[]{"com.tridium.niagarad.NativePlatformProvider"});
    }
  }

  private final static void usage()
  {
    System.out.println("java -cp %NIAGARA_HOME%\\rel\\modules\\daemonCrypto.jar -Dbaja.home=d:\\niagara\\r38\\rel com.tridium.crypto.core.daemon.test.DaemonCryptoTest");
  }

  private DaemonThread dt;

}
