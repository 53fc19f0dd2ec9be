package com.tridium.crypto.core.daemon;

import static org.junit.Assert.*;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.crypto.DaemonCryptoManager;
import com.tridium.niagarad.http.WebServer;
import com.tridium.niagarad.test.http.DaemonAuthenticator;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon's crypto manager and HTTPS listener: a key store made by keytool under a temporary
 * baja.home, and the daemon started with TLS on and SSL-only set.
 */
public class NDaemonCryptoManagerTest
{
  @BeforeClass
  public static void startDaemon()
    throws Exception
  {
    File home = Files.createTempDirectory("bajahome").toFile();
    new File(home, "security").mkdirs();
    new File(home, "daemon").mkdirs();
    // The store path, password "changeit" and alias "tridium" must match what the crypto manager
    // opens and what suites() asks for.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keystore", new File(home, "security/keystore.p12").getPath(), "-storepass", "changeit",
      "-alias", "tridium", "-keyalg", "RSA", "-dname", "CN=localhost").redirectErrorStream(true).start();
    // Output is drained before waitFor so a full pipe cannot stall keytool.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    // Ports 0 let the system choose free ports; the tests read the real ones back from ws.
    Files.write(new File(home, "daemon/daemon.properties").toPath(),
      "port=0\nhttpsPort=0\nhttpsEnabled=true\nhttpsOnly=true\nuser=admin\npassword=secret\n".getBytes());
    // Set before start, because the daemon finds its properties and key store under baja.home.
    System.setProperty("baja.home", home.getPath());
    ws = NiagaraDaemon.start("com.tridium.niagarad.NativePlatformProvider").webServer;

    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    // The client trusts the daemon's own key store, so the self-signed keytool certificate is
    // accepted.
    tmf.init(DaemonCryptoManager.getInstance().getKeyStore());
    client = SSLContext.getInstance("TLS");
    client.init(null, tmf.getTrustManagers(), null);
  }

  @AfterClass
  public static void stopDaemon()
  {
    ws.stop();
  }

  /**
   * Strong: forward-secret AEAD suites only; base: those and CBC ones, with a warning logged.
   */
  @Test
  public void cipherSuiteGroups()
    throws Exception
  {
    List<String> strong = suites(true);
    List<String> base = suites(false);
    assertFalse(strong.isEmpty());
    for (String s : strong)
      assertTrue(s, s.matches("TLS_(AES|CHACHA20)_.*|TLS_(EC)?DHE_.*_(GCM|POLY1305)_.*"));
    // Base is a superset of strong.
    assertTrue(base.containsAll(strong));
    assertTrue(base.contains("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"));
    // Building the base factory in suites() logs this warning to the daemon output.
    assertTrue(get(true, "/getdaemonoutput?follow=false", AUTH).contains("configured to use base cipher suites"));
  }

  /**
   * The HTTPS listener serves with credentials, and only the strong suites.
   */
  @Test
  public void httpsListener()
    throws Exception
  {
    String rep = get(true, "/getdaemonoutput?follow=false", AUTH);
    assertTrue(rep, rep.startsWith("HTTP/1.0 200"));
    assertTrue(rep.contains("https listening on port " + ws.getHttpsPort()));

    try (SSLSocket s = (SSLSocket)client.getSocketFactory().createSocket("localhost", ws.getHttpsPort()))
    {
      // One CBC suite of the base group over TLS 1.2; the handshake must fail because the listener
      // enables strong suites only.
      s.setEnabledProtocols(new String[] { "TLSv1.2" });
      s.setEnabledCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256" });
      s.startHandshake();
      fail("base suite accepted");
    }
    catch (SSLHandshakeException e)
    {
    }
  }

  /**
   * SSL-only: plain HTTP goes to the same URI on the https port; a Host that makes no valid
   * https URI, or none at all, is refused.
   */
  @Test
  public void sslOnlyRedirect()
    throws Exception
  {
    // The redirect Location is built from this Host header.
    String rep = get(false, "/getdaemonoutput?follow=false", "Host: localhost:" + ws.getHttpPort() + "\r\n");
    assertTrue(rep, rep.startsWith("HTTP/1.0 302"));
    assertTrue(rep, rep.contains("Location: https://localhost:" + ws.getHttpsPort() + "/getdaemonoutput?follow=false\r\n"));
    // A Host holding "<" cannot form a valid https URI, so the answer is 403 rather than a
    // redirect.
    assertTrue(get(false, "/", "Host: a<b\r\n").startsWith("HTTP/1.0 403"));
    assertTrue(get(false, "/", "").startsWith("HTTP/1.0 403"));
  }

  private static List<String> suites(boolean strong)
    throws Exception
  {
    SSLServerSocketFactory f = (SSLServerSocketFactory)DaemonCryptoManager.getInstance().getServerSocketFactory("TLSv1.2", "tridium", strong);
    return Arrays.asList(f.getDefaultCipherSuites());
  }

  /**
   * Sends a GET and returns the whole answer; fields holding AUTH get in its place the Digest
   * answer to the challenge of the same request without it.
   */
  private static String get(boolean secure, String uri, String fields)
    throws Exception
  {
    if (fields.contains(AUTH))
    {
      // First a request without credentials to fetch the challenge; Connection: close makes the
      // server end that answer.
      String rep = get(secure, uri, fields.replace(AUTH, "Connection: close\r\n"));
      // 18 is the length of "WWW-Authenticate: ", so the value runs from there to the next CRLF.
      int i = rep.indexOf("WWW-Authenticate: ") + 18;
      String digest = DaemonAuthenticator.digest(rep.substring(i, rep.indexOf("\r\n", i)), "GET", uri, "admin", "secret");
      fields = fields.replace(AUTH, "Authorization: " + digest + "\r\n");
    }
    try (Socket s = secure ? client.getSocketFactory().createSocket("localhost", ws.getHttpsPort())
                           : new Socket("localhost", ws.getHttpPort()))
    {
      // A server that keeps the socket open fails the test after 10 s instead of hanging it.
      s.setSoTimeout(10000);
      s.getOutputStream().write(("GET " + uri + " HTTP/1.0\r\n" + fields + "\r\n").getBytes());
      // Reads until the server closes the connection.
      return new String(s.getInputStream().readAllBytes());
    }
  }

  /**
   * A marker only; get never sends it as is.
   */
  private static final String AUTH = "Authorization: admin:secret\r\n"; // replaced by get
  private static WebServer ws;
  private static SSLContext client;
}
