/*
 * Drives the /ddns jobs of the daemon shared with DaemonHttpTest, both over HTTP and by calling
 * DdnsAgent directly. setUp copies the example provider library into baja.home/bin, where the
 * provider is expected to be loaded from. Requests go through DaemonHttpTest.http, or through
 * post() when a body must arrive in the same write as the headers, and answers are parsed with
 * XParser into XElem trees. Config, status and timing are checked via the agent's XML config and
 * status and via DdnsBogHelper lookups of named properties.
 */
package com.tridium.niagarad.ddns;

import static com.tridium.niagarad.DaemonHttpTest.AUTH;
import static com.tridium.niagarad.DaemonHttpTest.http;
import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The /ddns jobs on the daemon of DaemonHttpTest, with the example provider in baja.home/bin.
 */
public class DdnsJobsTest
{
  @BeforeClass public static void setUp() throws Exception
  {
    DaemonHttpTest.daemon();
    // bin may not exist yet in a fresh baja.home, so it is created before the copy.
    File bin = new File(System.getProperty("baja.home"), "bin");
    bin.mkdirs();
    // The library is taken from the first java.library.path entry; REPLACE_EXISTING lets reruns
    // overwrite an earlier copy.
    Files.copy(new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], "libddns_example.so").toPath(),
               new File(bin, "libddns_example.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Builds a ddns config for the example provider on the loopback adapter, with the account as the
   * provider's "string" property; for example cfg("internet", "") gives an empty account, which
   * providerFailureDisablesTheAccount relies on.
   */
  static String cfg(String mode, String account)
  {
    return "<ddns provider=\"example\" mode=\"" + mode + "\" adapter=\"lo\"><bajaObjectGraph version=\"1.0\">" +
           "<p n=\"provider\" f=\"\" t=\"ddns:DdnsProvider\" m=\"ddns=platDdns\">" +
           "<p n=\"string\" f=\"\" m=\"b=baja\" t=\"b:String\" v=\"" + account + "\"/></p></bajaObjectGraph></ddns>";
  }

  static XElem body(String rep) throws Exception
  {
    assertTrue(rep, rep.startsWith("HTTP/1.1 200"));
    // The body starts four characters past the first blank line, which skips the "\r\n\r\n"
    // separator.
    return XParser.make(rep.substring(rep.indexOf("\r\n\r\n") + 4)).parse();
  }

  /**
   * Sends headers and body in one write, so the daemon reads the body with the headers; reads up
   * to the end of the error page, since the servlet's reset after its 100 Continue drops the
   * Connection: close echo and the connection stays open.
   */
  static String post(String uri, String body) throws Exception
  {
    Socket s = DaemonHttpTest.open("POST", uri, AUTH + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Reads one byte at a time and rebuilds the text each time, stopping only once the text ends
    // in "</html>".
    while (!b.toString().endsWith("</html>"))
      b.write(s.getInputStream().read());
    s.close();
    return b.toString();
  }

  static String status() throws Exception
  {
    return http("GET", "/ddns/getstatus", AUTH);
  }

  @Test public void providersAndTemplate() throws Exception
  {
    XElem p = body(http("GET", "/ddns/getproviders", AUTH)).elems("provider")[0];
    assertEquals("example", p.get("name"));
    assertNotNull(p.get("displayName"));
    XElem t = body(http("GET", "/ddns/getconfigtemplate?provider=example", AUTH));
    assertEquals("example", t.get("provider"));
    XElem[] props = t.elems("bajaObjectGraph")[0].elems("p")[0].elems("p");
    // The provider template has four properties under bajaObjectGraph/p; the third and fourth are
    // compared against exact strings.
    assertEquals(4, props.length);
    assertEquals("showSeconds=b:true", props[2].get("x"));
    assertEquals("0@{Zero=0,One=1,Two=2,Three=3}", props[3].get("v"));
  }

  /** The providers' list is logged at trace without setting the ddns filter to trace. */
  @Test public void loggingXmlKeepsTheFilterLevel() throws Exception
  {
    // Sets the ddns filter to level 1 before a request whose provider list is logged at trace.
    assertTrue(http("GET", "/logfilter/set?ddns=1", AUTH).startsWith("HTTP/1.1 200"));
    body(http("GET", "/ddns/getproviders", AUTH));
    assertTrue(http("GET", "/logfilter/get", AUTH).contains("<filter name=\"ddns\" value=\"1\"/>"));
  }

  @Test public void badRequestsGet400() throws Exception
  {
    // A request with no job, an unknown job, or a template request with no provider or an unknown
    // one all answer 400.
    String[] gets = { "/ddns", "/ddns/foobar", "/ddns/getconfigtemplate", "/ddns/getconfigtemplate?provider=nosuch" };
    for (int i = 0; i < gets.length; i++)
      assertTrue(gets[i], http("GET", gets[i], AUTH).startsWith("HTTP/1.1 400"));
    // An empty setconfig body and an unknown POST job both answer 400.
    assertTrue(http("POST", "/ddns/setconfig", AUTH + "Content-Length: 0\r\n").startsWith("HTTP/1.1 400"));
    assertTrue(http("POST", "/ddns/foobar", AUTH + "Content-Length: 6\r\n\r\nfoobar").startsWith("HTTP/1.1 400"));
  }

  @Test public void setConfigThenTheLoopHandsTheAdapterAddressToTheProvider() throws Exception
  {
    String rep = post("/ddns/setconfig", cfg("internet", "acct"));
    // setconfig answers 201, and the config is saved as daemon/ddnsconfig.xml under baja.home.
    assertTrue(rep, rep.contains("HTTP/1.1 201"));
    File f = new File(System.getProperty("baja.home"), "daemon/ddnsconfig.xml");
    assertEquals("internet", XParser.make(f).parse().get("mode"));
    assertEquals("lo", body(http("GET", "/ddns/getconfig", AUTH)).get("adapter"));
    for (int i = 0; i < 50 && !status().contains("v=\"127.0.0.1\""); i++)
      Thread.sleep(500);
    XElem s = body(status()).elems("p")[0];
    assertEquals("example", DdnsBogHelper.getBogValue(s, "lastSuccessfulProvider"));
    assertEquals("127.0.0.1", DdnsBogHelper.getBogValue(s, "lastSuccessfulAddress"));
  }

  @Test public void providerFailureDisablesTheAccount() throws Exception
  {
    DdnsAgent agent = DdnsAgent.getInstance();
    // An empty account makes the provider fail, so the notify returns -1 and the agent rewrites
    // its own config to mode "disabled" with the provider's reason.
    agent.setConfig(XParser.make(cfg("internet", "")).parse());
    assertEquals(-1, agent.doNotifyAddressChange(DdnsProvider.DDNS_ETHERNET_CLIENT, null));
    XElem c = agent.getConfig();
    assertEquals("disabled", c.get("mode"));
    assertEquals("example: no account string in the config", c.get("disabledReason"));
    assertTrue(status().contains("n=\"lastFailedReason\""));
  }

  /** A manual entry stays queued when the ethernet client asks outside internet/intranet mode. */
  @Test public void queueAndTimesFollowTheModeAndMilliseconds() throws Exception
  {
    DdnsAgent agent = DdnsAgent.getInstance();
    agent.setConfig(XParser.make(cfg("manual", "acct")).parse());
    long now = NiagaraDaemon.getPlatformProvider().getTickCount();
    // The manual entry is due an hour later and the ethernet entry is due now, with no address.
    agent.scheduleAddressChange(DdnsProvider.DDNS_MANUAL_CLIENT, "127.0.0.9", now + 3600000);
    agent.scheduleAddressChange(DdnsProvider.DDNS_ETHERNET_CLIENT, null, now);
    // checkQueue0 is private and static, hence reflection and the null target.
    Method check = DdnsAgent.class.getDeclaredMethod("checkQueue0");
    check.setAccessible(true);
    DdnsQueue q = (DdnsQueue)check.invoke(null);
    // In manual mode the ethernet entry is not chosen, so the manual entry comes out first
    // although it is due later.
    assertEquals(DdnsProvider.DDNS_MANUAL_CLIENT, q.clientType);
    assertEquals("127.0.0.9", q.address);

    agent.setOk("manual", "127.0.0.9");
    String next = DdnsBogHelper.getBogValue(agent.getStatus().elems("p")[0], "nextUpdateTime");
    long in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(next).getTime() - System.currentTimeMillis();
    // Tick counts are milliseconds: next update is about 3,600,000 ms away, with up to 100 s
    // allowed for time spent since now was read.
    assertTrue(next, in > 3500000 && in <= 3600000);
    String hourOn = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
    // The first 13 characters, "yyyy-MM-dd HH", must match the wall clock an hour on.
    assertTrue(agent.convertTicksToTimeString(now + 3600000).startsWith(hourOn.substring(0, 13)));
  }
}
