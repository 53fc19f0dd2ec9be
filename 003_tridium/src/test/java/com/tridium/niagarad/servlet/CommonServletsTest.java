/*
 * Drives the daemon's general servlets over HTTP and checks both the replies and their side
 * effects: log filter levels in memory and in daemon/logfilters.properties, the credential in
 * daemon/daemon.properties, and whether new requests are still served while many connections sit
 * idle. Most tests share the one in-process daemon from DaemonHttpTest.daemon() and send raw
 * requests through http(). A change one test makes, such as a filter level or the password, stays
 * visible to the next unless it is undone. The last test starts a separate JVM with its own
 * baja.home, so stopping that daemon ends only that process.
 */
package com.tridium.niagarad.servlet;

import static com.tridium.niagarad.DaemonHttpTest.AUTH;
import static com.tridium.niagarad.DaemonHttpTest.http;
import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets check, default, logfilter, auth, cleardaemonoutput and stopdaemon on the daemon of
 * DaemonHttpTest; cleardaemonoutput and stopdaemon on a daemon in a process of its own.
 */
public class CommonServletsTest
{
  /**
   * Makes sure the shared daemon is up before the first request is sent.
   */
  @BeforeClass public static void setUp() throws Exception { DaemonHttpTest.daemon(); }

  /**
   * Fails unless the raw reply is a 200, then parses the body, which starts four characters past
   * the first blank line that ends the headers.
   */
  static XElem xml(String rep) throws Exception
  {
    assertTrue(rep, rep.startsWith("HTTP/1.1 200"));
    return XParser.make(rep.substring(rep.indexOf("\r\n\r\n") + 4)).parse();
  }

  /**
   * Reads the current niagarad filter level from /logfilter/get; returns -1 when no filter of that
   * name is listed.
   */
  static int niagaradLevel() throws Exception
  {
    XElem[] f = xml(http("GET", "/logfilter/get", AUTH)).elems("filter");
    for (int i = 0; i < f.length; i++)
      if (f[i].get("name").equals("niagarad"))
        return f[i].geti("value");
    return -1;
  }

  @Test public void checkAndTheDefaultServletWithItsFallback() throws Exception
  {
    XElem ok = xml(http("GET", "/check", AUTH));
    assertEquals("success", ok.name());
    assertEquals(200, ok.geti("statusCode"));
    String root = http("GET", "/", AUTH);
    // The root path falls back to a plain text banner, which ends the raw reply.
    assertTrue(root, root.startsWith("HTTP/1.1 200") && root.endsWith("\r\n\r\nniagarad: the platform daemon\n"));
    // An unknown path with credentials gets 404, but without credentials the same path gets 401,
    // so the missing credential is reported ahead of the missing page.
    assertTrue(http("GET", "/foobiebarbletch", AUTH).startsWith("HTTP/1.1 404"));
    assertTrue(http("GET", "/foobiebarbletch", "").startsWith("HTTP/1.1 401"));
  }

  @Test public void logFilterSetSaveGetStatus() throws Exception
  {
    File file = new File(System.getProperty("baja.home"), "daemon/logfilters.properties");
    // save=true writes the new level to the properties file as well as setting it in memory.
    assertTrue(http("GET", "/logfilter/set?niagarad=2&save=true", AUTH).startsWith("HTTP/1.1 200"));
    assertEquals(2, niagaradLevel());
    assertTrue(new String(Files.readAllBytes(file.toPath())).contains("niagarad=2"));
    // Without save the level changes only in memory, so the file still holds 2 until the POST to
    // /logfilter/save below.
    assertTrue(http("GET", "/logfilter/set?niagarad=1", AUTH).startsWith("HTTP/1.1 200"));
    assertTrue(new String(Files.readAllBytes(file.toPath())).contains("niagarad=2"));
    assertTrue(http("POST", "/logfilter/save", AUTH).startsWith("HTTP/1.1 200"));
    assertTrue(new String(Files.readAllBytes(file.toPath())).contains("niagarad=1"));
    XElem status = xml(http("GET", "/logfilter/status", AUTH));
    assertEquals(-1, status.geti("forceLevel"));
    assertTrue(status.getl("saveTime") > 0);
  }

  @Test public void logFilterRejectsBadLevelsAndGetOfSave() throws Exception
  {
    // Levels 4 and -1, a non-number, a missing value, save with no level, and a valid filter
    // paired with a bad one must each give 400.
    String[] bad = { "niagarad=4", "niagarad=-1", "niagarad=x", "niagarad", "save=true", "webServer=0&niagarad=9" };
    for (int i = 0; i < bad.length; i++)
      assertTrue(bad[i], http("GET", "/logfilter/set?" + bad[i], AUTH).startsWith("HTTP/1.1 400"));
    // The valid webServer=0 in the last request was not applied: a request with any bad value
    // changes no filter.
    assertEquals(1, NiagaraDaemon.filterBundle.get("webServer").getFilterLevel());
    assertEquals(1, niagaradLevel());
    // Saving takes POST only, so a GET of /logfilter/save is refused with 405.
    assertTrue(http("GET", "/logfilter/save", AUTH).startsWith("HTTP/1.1 405"));
  }

  @Test public void authReportsDigestFileAndUpdatesTheCredential() throws Exception
  {
    XElem auth = xml(http("GET", "/auth", AUTH)).elem("auth");
    assertEquals("digest/file", auth.get("type"));
    assertEquals("true", auth.get("stationIsAdmin"));
    assertEquals("admin", auth.elem("user").get("name"));

    File props = new File(System.getProperty("baja.home"), "daemon/daemon.properties");
    // Rejected in turn: an empty authtype and password, an empty user, an empty password, and an
    // authtype other than digest/file.
    String[] bad = { "authtype=&user=sampleuser&password=", "authtype=digest/file&user=&password=x",
                     "authtype=digest/file&user=x&password=", "authtype=basic/native&user=x&password=y" };
    for (int i = 0; i < bad.length; i++)
      assertTrue(bad[i], http("GET", "/auth?update=true&" + bad[i], AUTH).startsWith("HTTP/1.1 400"));
    // None of the rejected updates changed the stored user.
    assertEquals("admin", NiagaraDaemon.props.getProperty("user"));
    try
    {
      // After a successful update the new password is in daemon.properties and the credential in
      // AUTH no longer passes, so /check answers 401.
      assertTrue(http("GET", "/auth?update=true&authtype=digest/file&user=admin&password=other", AUTH).startsWith("HTTP/1.1 200"));
      assertTrue(new String(Files.readAllBytes(props.toPath())).contains("password=other"));
      assertTrue(http("GET", "/check", AUTH).startsWith("HTTP/1.1 401"));
    }
    finally
    {
      // Puts the password back in memory and on disk so later tests that send AUTH still
      // authenticate, even when an assertion above failed.
      NiagaraDaemon.props.setProperty("password", "secret");
      NiagaraDaemon.saveProps();
    }
  }

  @Test public void keptAliveConnectionsLeaveThreadsForNewOnes() throws Exception
  {
    // Opens forty connections, sends an unauthenticated request on each, reads only the status
    // line, and leaves every socket open and idle.
    Socket[] idle = new Socket[40];
    for (int i = 0; i < idle.length; i++)
    {
      idle[i] = new Socket("127.0.0.1", NiagaraDaemon.getInstance().webServer.getHttpPort());
      idle[i].getOutputStream().write("GET /servlets HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
      assertTrue(new BufferedReader(new InputStreamReader(idle[i].getInputStream())).readLine().startsWith("HTTP/1.1 401"));
    }
    // With all forty still open, a new request is still served, so idle kept-alive connections do
    // not shut out new ones.
    assertTrue(http("GET", "/check", AUTH).startsWith("HTTP/1.1 200"));
    for (int i = 0; i < idle.length; i++)
      idle[i].close();
  }

  /**
   * Opens a client session with the admin credential that the child's properties file sets, and
   * calls checkOk on the answer before returning the connection.
   */
  static HttpConnection get(int port, String uri) throws Exception
  {
    NiagaraDaemonClientSession s = new NiagaraDaemonClientSession("localhost", port, "admin", "secret");
    s.setMethod("GET");
    s.setURI(uri);
    HttpConnection c = s.connect();
    c.checkOk();
    return c;
  }

  @Test(timeout = 30000) public void clearOutputThenStopEndsTheProcess() throws Exception
  {
    // A fresh baja.home holds a daemon.properties with port=0, so the child listens on a port of
    // its own choosing and shares no files with the in-process daemon.
    File home = Files.createTempDirectory("bajahome").toFile();
    new File(home, "daemon").mkdirs();
    FileWriter w = new FileWriter(new File(home, "daemon/daemon.properties"));
    w.write("port=0\nuser=admin\npassword=secret\n");
    w.close();
    // Runs the daemon class in a new JVM with the same classpath and library path, merging stderr
    // into stdout so one reader sees all output.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                   "-Dbaja.home=" + home, "-Djava.library.path=" + System.getProperty("java.library.path"),
                                   "-cp", System.getProperty("java.class.path"), "com.tridium.niagarad.NiagaraDaemon",
                                   "com.tridium.niagarad.NativePlatformProvider").redirectErrorStream(true).start();
    try
    {
      // The first output line ends with the port; the text after its last space is parsed as the
      // number.
      String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
      int port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));

      HttpConnection c = get(port, "/cleardaemonoutput");
      // A cleared buffer is answered with an empty body.
      assertEquals("0", c.getResponseHeader("Content-Length"));
      // When the output is read back after the clear, the startup line written earlier must be
      // gone.
      String log = new String(get(port, "/getdaemonoutput?follow=false").getInputStream().readAllBytes());
      assertFalse(log, log.contains("niagarad: started"));

      XElem ok = XParser.make(get(port, "/stopdaemon").getInputStream()).parse();
      assertEquals("success", ok.name());
      assertEquals(200, ok.geti("statusCode"));
      // stopdaemon answers first, then the process must exit with status 0 within ten seconds.
      assertTrue(p.waitFor(10, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
    }
    finally
    {
      // Kills the child if an assertion failed before it stopped; a process that has already
      // exited is left as it is.
      p.destroy();
    }
  }
}
