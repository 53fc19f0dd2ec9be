/*
 * Tests the platform servlets on the shared daemon: /platformInfo, /time, /tcpip and
 * /updatedaemon. Requests go through the raw helpers in DaemonHttpTest. Replies are checked
 * against the current platform provider, the daemon properties and the file
 * daemon/daemon.properties. Where a test needs the provider to behave differently, it loads
 * Refusing in place of the native provider and loads the native one back in a finally block,
 * because every later test shares the provider.
 */
package com.tridium.niagarad.servlet;

import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NativePlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.license.LicenseManager;
import com.tridium.niagarad.log.NullLog;
import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * platformInfo, time, tcpip and updatedaemon through the daemon on loopback.
 */
public class PlatformServletsTest
{
  @BeforeClass public static void setUp() throws Exception { DaemonHttpTest.daemon(); }

  static String get(String uri) throws Exception
  {
    return DaemonHttpTest.http("GET", uri, DaemonHttpTest.AUTH);
  }

  static XElem body(String rep) throws Exception
  {
    // Parses the XML that follows the first blank line of a raw reply.
    return XParser.make(rep.substring(rep.indexOf("\r\n\r\n") + 4)).parse();
  }

  /** Posts the body; returns the status of the final answer (after any 100 Continue). */
  static int post(String uri, String body) throws Exception
  {
    // Content-Length is the UTF-8 byte count, not the character count.
    byte[] b = body.getBytes("UTF-8");
    Socket s = DaemonHttpTest.open("POST", uri, DaemonHttpTest.AUTH + "Content-Length: " + b.length + "\r\n");
    s.getOutputStream().write(b);
    // Reads until the server closes the connection, so an interim 100 and the final answer both
    // end up in rep.
    String rep = new String(s.getInputStream().readAllBytes(), "UTF-8");
    s.close();
    // Takes the three digits after the last status line prefix; for "HTTP/1.1 100 Continue ...
    // HTTP/1.1 200 OK" that gives 200.
    return Integer.parseInt(rep.substring(rep.lastIndexOf("HTTP/1.1 ") + 9, rep.lastIndexOf("HTTP/1.1 ") + 12));
  }

  /** The native provider, but refusing host settings and recording the local time it is given. */
  public static class Refusing extends NativePlatformProvider
  {
    /**
     * A nonzero return marks the settings as refused, so a POST to /tcpip fails with 400 while
     * this provider is loaded.
     */
    public int setHostSettingsXML(String xml) { return 1; }

    public int setLocalTime(int y, int mo, int d, int h, int mi, int s)
    {
      // Records the values exactly as the daemon passes them, and returns 0 so the request
      // succeeds.
      localTime = y + "-" + mo + "-" + d + " " + h + ":" + mi + ":" + s;
      return 0;
    }
  }

  /**
   * Static, because the daemon creates the provider instance from its class name and the test
   * never holds that instance.
   */
  static String localTime;

  @Test public void platformInfo() throws Exception
  {
    String rep = get("/platformInfo");
    assertTrue(rep, rep.startsWith("HTTP/1.1 200"));
    XElem info = body(rep);
    assertEquals("platformInfo", info.name());
    // hostId must be what the loaded provider reports.
    assertEquals(NiagaraDaemon.getPlatformProvider().getHostID(), info.get("hostId"));
    assertEquals("false", info.get("stripLineNumbers"));
    assertEquals("1", info.get("maxRunningStations"));
    assertNotNull(info.elem("vm").get("description"));
    assertNotNull(info.elem("cpu").get("nCpus"));
    assertTrue(info.elem("filesystems").elems("filesystem").length > 0);
    // Keeps the current part elements so the check below can show that reset=true builds new ones.
    Object parts = PlatformInfo.getInstance().getPartElems();
    assertTrue(get("/platformInfo?reset=true").startsWith("HTTP/1.1 200"));
    assertNotSame(parts, PlatformInfo.getInstance().getPartElems());
  }

  @Test public void timeReadAndSetThroughTheProvider() throws Exception
  {
    XElem t = body(get("/time"));
    assertEquals("currentTime", t.name());
    assertNotNull(t.elem("zone").get("id"));
    // tzUtcOffset is in minutes and comes back in milliseconds: -300 × 60,000 = -18,000,000.
    t = body(get("/time?update=true&tzId=US/Michigan&tzUtcOffset=-300&dstOffset=60&dstStartHour=2&dstStartMonth=2&dstStartWeek=1&dstEndHour=2&dstEndMonth=10"));
    assertEquals("US/Michigan", t.get("timeZone"));
    assertEquals(-18000000L, t.elem("zone").getl("utcOffset"));
    // A time update naming only some fields, or giving a non-number, is 400.
    assertTrue(get("/time?update=true&minute=0").startsWith("HTTP/1.1 400"));
    assertTrue(get("/time?update=true&hour=x").startsWith("HTTP/1.1 400"));
    // Swaps in Refusing so that the time to set lands in localTime and is not passed to the native
    // provider.
    NiagaraDaemon.loadPlatformProvider(Refusing.class.getName());
    try
    {
      assertTrue(get("/time?update=true&year=2030&month=0&day=2&hour=3&minute=4&second=5").startsWith("HTTP/1.1 200"));
      // month=0 in the request reaches the provider as 1, so the servlet's month is zero-based.
      assertEquals("2030-1-2 3:4:5", localTime);
    }
    finally
    {
      NiagaraDaemon.loadPlatformProvider(NativePlatformProvider.class.getName());
    }
  }

  @Test public void tcpipSettingsGoToTheProvider() throws Exception
  {
    String rep = get("/tcpip");
    assertTrue(rep, rep.startsWith("HTTP/1.1 200"));
    XElem adapter = body(rep).elem("adapters").elem("adapter");
    // Posts the document back as read, changing only the hostname and prefixing the first desc
    // attribute with "junit ", so the adapter change can be found afterwards.
    String doc = rep.substring(rep.indexOf("<tcpIpSettings"));
    doc = doc.replaceFirst("hostname=\"[^\"]*\"", "hostname=\"junit\"").replaceFirst(" desc=\"", " desc=\"junit ");
    assertEquals(200, post("/tcpip", doc));
    assertEquals("junit", body(get("/tcpip")).get("hostname"));
    // The new desc reached the provider's settings for the adapter that was read before the
    // change.
    assertTrue(NiagaraDaemon.getPlatformProvider().getAdapterSettingsXML(adapter.get("id")).contains("desc=\"junit "));
    assertEquals(400, post("/tcpip", "no xml"));
    NiagaraDaemon.loadPlatformProvider(Refusing.class.getName());
    try
    {
      // The same valid document is refused once Refusing rejects the host settings.
      assertEquals(400, post("/tcpip", doc));
    }
    finally
    {
      NiagaraDaemon.loadPlatformProvider(NativePlatformProvider.class.getName());
    }
  }

  @Test public void updatedaemonChecksAndSavesSettings() throws Exception
  {
    XElem ok = body(get("/updatedaemon"));
    assertEquals("success", ok.name());
    assertEquals("200", ok.get("statusCode"));
    // Sends the port the daemon listens on now, so the request changes the limit but not the port.
    int port = NiagaraDaemon.getInstance().webServer.getHttpPort();
    assertTrue(get("/updatedaemon?failureRebootLimit=3&port=" + port).startsWith("HTTP/1.1 200"));
    Properties saved = new Properties();
    FileInputStream in = new FileInputStream(new File(System.getProperty("baja.home"), "daemon/daemon.properties"));
    saved.load(in);
    in.close();
    assertEquals("3", saved.getProperty("failureRebootLimit"));
    // the port listened on now is no change: the file keeps port=0
    assertEquals("0", saved.getProperty("port"));
    // A port past 65535, a non-matching installFlag value and a non-boolean allowStationRestart
    // each give 400; in the third request the valid failureRebootLimit=4 is not applied.
    String[] bad = { "port=65536", "installFlag=foo", "failureRebootLimit=4&allowStationRestart=yes" };
    for (int i = 0; i < bad.length; i++)
      assertTrue(bad[i], get("/updatedaemon?" + bad[i]).startsWith("HTTP/1.1 400"));
    assertEquals("3", NiagaraDaemon.props.getProperty("failureRebootLimit"));
    // Keeps the current license manager so the check below can show that reloading replaced it.
    Object licences = LicenseManager.getInstance(NullLog.getInstance());
    assertTrue(get("/updatedaemon?reloadTz=true&reloadLicenses=true&refreshSoftware=true").startsWith("HTTP/1.1 200"));
    assertNotSame(licences, LicenseManager.getInstance(NullLog.getInstance()));
  }
}
