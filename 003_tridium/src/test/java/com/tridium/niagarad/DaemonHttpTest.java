package com.tridium.niagarad;

import static org.junit.Assert.*;

import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.http.DaemonAuthenticator;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon as started by main, with the native platform provider, on a free loopback port.
 */
public class DaemonHttpTest
{
  /** The admin credential: http and open replace it with its Digest answer. */
  public static final String AUTH = "Authorization: admin:secret\r\n";

  /** Starts the daemon once per JVM, on a new baja.home holding daemon.properties and a licence. */
  public static synchronized NiagaraDaemon daemon() throws Exception
  {
    // Runs once per JVM. The other test classes call daemon too, so they share this daemon and its
    // baja.home.
    if (NiagaraDaemon.getInstance() == null)
    {
      File home = Files.createTempDirectory("bajahome").toFile();
      new File(home, "daemon").mkdirs();
      new File(home, "security/licenses").mkdirs();
      // Port 0 lets the daemon pick a free port. Requests read the real one from
      // webServer.getHttpPort.
      write(new File(home, "daemon/daemon.properties"), "port=0\nuser=admin\npassword=secret\n");
      // This licence is not accepted, so the tests below expect the unlicensed station and Sedona
      // limits and a 403 for a brand.
      write(new File(home, "security/licenses/host.license"), "<license vendor=\"Tridium\"><feature name=\"station\" station.limit=\"8\"/></license>");
      // Must be set before start, which reads its configuration and licences under baja.home.
      System.setProperty("baja.home", home.getPath());
      NiagaraDaemon.start("com.tridium.niagarad.NativePlatformProvider");
    }
    return NiagaraDaemon.getInstance();
  }

  @BeforeClass public static void setUp() throws Exception { daemon(); }

  /** Points the servlet test runner at localhost:port with the admin credential. */
  public static void pointRunnerAt(int port)
  {
    NiagaraDaemonServletTestRunner._HOST = "localhost";
    NiagaraDaemonServletTestRunner._PORT = port;
    NiagaraDaemonServletTestRunner._USER = "admin";
    NiagaraDaemonServletTestRunner._PASSWORD = "secret";
  }

  static void write(File f, String s) throws Exception
  {
    FileWriter w = new FileWriter(f);
    w.write(s);
    w.close();
  }

  /** Sends one request on a new connection and returns all the daemon sends until it closes. */
  public static String http(String method, String uri, String headers) throws Exception
  {
    Socket s = open(method, uri, headers);
    String rep = read(s.getInputStream(), null);
    s.close();
    return rep;
  }

  /**
   * Sends one request on a new connection; headers holding AUTH get in its place the Digest answer
   * for method and uri to the challenge of an unauthenticated request.
   */
  public static Socket open(String method, String uri, String headers) throws Exception
  {
    if (headers.contains(AUTH))
    {
      String challenge = http("GET", "/servlets", "");
      // Skips "WWW-Authenticate: ", which is 18 characters, and keeps the challenge up to the end
      // of its header line.
      challenge = challenge.substring(challenge.indexOf("WWW-Authenticate: ") + 18);
      challenge = challenge.substring(0, challenge.indexOf("\r\n"));
      headers = headers.replace(AUTH, "Authorization: " + DaemonAuthenticator.digest(challenge, method, uri, "admin", "secret") + "\r\n");
    }
    Socket s = new Socket("127.0.0.1", NiagaraDaemon.getInstance().webServer.getHttpPort());
    // A reply that never ends makes the read fail after 10 s instead of hanging the test.
    s.setSoTimeout(10000);
    OutputStream out = s.getOutputStream();
    // Connection: close makes the daemon end the connection after its reply, so reading to the end
    // of the stream returns the whole reply.
    out.write((method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + headers + "\r\n").getBytes());
    out.flush();
    return s;
  }

  /** Reads until the stream ends, or until the text holds until. */
  public static String read(InputStream in, String until) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1; c = in.read())
    {
      b.write(c);
      // Checked after each byte, so reading stops exactly at until. Bytes after it stay in the
      // stream for the next read.
      if (until != null && b.toString().contains(until))
        break;
    }
    return b.toString("UTF-8");
  }

  @Test public void robotsAnsweredWithoutCredentials() throws Exception
  {
    String rep = http("GET", "/robots.txt", "");
    assertTrue(rep, rep.startsWith("HTTP/1.1 200"));
    assertTrue(rep, rep.endsWith("\r\n\r\nUser-agent: *\nDisallow: /\n"));
  }

  @Test public void daemonOutputNeedsTheConfiguredDigestCredential() throws Exception
  {
    String none = http("GET", "/getdaemonoutput?follow=false", "");
    assertTrue(none, none.startsWith("HTTP/1.1 401"));
    assertTrue(none, none.contains("WWW-Authenticate: Digest realm=\"daemon\", qop=\"auth\""));
    String challenge = none.substring(none.indexOf("WWW-Authenticate: ") + 18, none.indexOf("\r\n", none.indexOf("WWW-Authenticate: ")));
    String uri = "/getdaemonoutput?follow=false";
    String wrong = http("GET", uri, "Authorization: " + DaemonAuthenticator.digest(challenge, "GET", uri, "admin", "nope") + "\r\n");
    assertTrue(wrong, wrong.startsWith("HTTP/1.1 401"));
    // Changing the nonce fails the daemon's check even with the right password.
    String forged = http("GET", uri, "Authorization: " + DaemonAuthenticator.digest(challenge.replace("nonce=\"", "nonce=\"1"), "GET", uri, "admin", "secret") + "\r\n");
    assertTrue(forged, forged.startsWith("HTTP/1.1 401"));
    String ok = http("GET", uri, "Authorization: " + DaemonAuthenticator.digest(challenge, "GET", uri, "admin", "secret") + "\r\n");
    assertTrue(ok, ok.startsWith("HTTP/1.1 200"));
    assertTrue(ok, ok.contains("MESSAGE ") && ok.contains("niagarad: starting") && ok.contains("niagarad: started"));
  }

  @Test public void updatesOnlySendsWhatCameSinceTheLastStream() throws Exception
  {
    // The first full stream sets the point from which updatesonly sends.
    http("GET", "/getdaemonoutput?follow=false", AUTH);
    NiagaraDaemon.getFilter().message("marker one");
    String rep = http("GET", "/getdaemonoutput?follow=false&updatesonly=true", AUTH);
    assertTrue(rep, rep.contains("marker one"));
    assertFalse(rep, rep.contains("niagarad: started"));
  }

  @Test public void followStreamsNewLines() throws Exception
  {
    Socket s = open("GET", "/getdaemonoutput?follow=true&updatesonly=true", AUTH);
    InputStream in = s.getInputStream();
    // Skips the headers, so each later read returns only new output.
    read(in, "\r\n\r\n");
    NiagaraDaemon.getFilter().message("marker two");
    assertTrue(read(in, "marker two\n").endsWith("marker two\n"));
    NiagaraDaemon.getFilter().message("marker three");
    assertTrue(read(in, "marker three\n").endsWith("marker three\n"));
    s.close();
  }

  @Test public void servletsListedWithState() throws Exception
  {
    String rep = http("GET", "/servlets", AUTH);
    assertTrue(rep, rep.startsWith("HTTP/1.1 200"));
    XElem list = XParser.make(rep.substring(rep.indexOf("\r\n\r\n") + 4)).parse();
    XElem[] s = list.elems("servlet");
    assertEquals("servlets", list.name());
    assertEquals("getdaemonoutput", s[0].get("name"));
    assertEquals("ddns", s[1].get("name"));
    assertEquals("servlets", s[2].get("name"));
    for (int i = 0; i < s.length; i++)
      assertEquals("running", s[i].get("state"));
  }

  @Test public void unknownServletMethodAndBrand() throws Exception
  {
    assertTrue(http("GET", "/nosuch", AUTH).startsWith("HTTP/1.1 404"));
    String rep = http("FOO", "/servlets", AUTH);
    assertTrue(rep, rep.startsWith("HTTP/1.1 405"));
    assertTrue(rep, rep.contains("Allow: GET,POST,HEAD,DELETE,PUT,OPTIONS,TRACE"));
    // no licence verifies, so no brand is licensed
    assertTrue(http("GET", "/servlets", AUTH + "Baja-Wb-Brand: acme\r\n").startsWith("HTTP/1.1 403"));
  }

  @Test public void linuxLimitsWithoutAVerifiedLicence() throws Exception
  {
    PlatformInfo pi = PlatformInfo.getInstance();
    assertEquals("com.tridium.niagarad.platform.linux.PlatformInfoLinux", pi.getClass().getName());
    // Without an accepted licence, Linux allows one running station and no Sedona apps.
    assertEquals(1, pi.getMaxRunningStations());
    assertEquals(0, pi.getMaxRunningSedonaApps());
    String log = http("GET", "/getdaemonoutput?follow=false", AUTH);
    assertTrue(log, log.contains("WARNING ") && log.contains("license: host.license not accepted"));
  }
}
