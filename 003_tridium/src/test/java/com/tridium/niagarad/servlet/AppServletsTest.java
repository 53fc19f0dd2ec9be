/*
 * Exercises the app servlets, /applist, /requeststate and /report on the daemon shared with
 * DaemonHttpTest. Every answer body is parsed as XML, including error answers. The daemon has no
 * app registries at first, so the app servlets answer 404; actionsOnASedonaRegistry adds a
 * temporary sedona registry to the daemon's private list by reflection and removes it afterwards.
 */
package com.tridium.niagarad.servlet;

import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.SedonaUdp;
import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The app servlets, /applist, /requeststate and /report through the daemon of DaemonHttpTest;
 * the app actions on a sedona registry made as the daemon makes it where the platform has one.
 */
public class AppServletsTest
{
  static String get(String uri) throws Exception
  {
    // Every request first makes sure the shared daemon exists.
    DaemonHttpTest.daemon();
    return DaemonHttpTest.http("GET", uri, DaemonHttpTest.AUTH);
  }

  static String body(String rep)
  {
    return rep.substring(rep.indexOf("\r\n\r\n") + 4);
  }

  /** The body of a 200 answer, parsed. */
  static XElem ok(String uri) throws Exception
  {
    String rep = get(uri);
    assertTrue(uri + ": " + rep, rep.startsWith("HTTP/1.1 200"));
    return XParser.make(body(rep)).parse();
  }

  static void status(int code, String uri) throws Exception
  {
    String rep = get(uri);
    assertTrue(uri + ": " + rep, rep.startsWith("HTTP/1.1 " + code));
    // The body is parsed even for error codes, so error pages must be well-formed XML.
    XParser.make(body(rep)).parse();
  }

  /**
   * Finds the app element by its name attribute and returns the value attribute of its child named
   * what; null when the app is not listed, which the delete check uses.
   */
  static String value(XElem list, String app, String what)
  {
    XElem[] apps = list.elems();
    for (int i = 0; i < apps.length; i++)
      if (apps[i].get("name").equals(app))
        return apps[i].elem(what).get("value");
    return null;
  }

  @Test public void noRegistriesHere() throws Exception
  {
    // With no registries, station, sedona and r2station requests answer 404 and /applist is an
    // empty apps element.
    status(404, "/station?action=list");
    status(404, "/sedona?action=getoutput&sedona=x");
    status(404, "/r2station?action=stop&r2station=all");
    XElem apps = ok("/applist");
    assertEquals("apps", apps.name());
    assertEquals(0, apps.elems().length);
  }

  @Test public void reportedRequestState() throws Exception
  {
    assertEquals("200", ok("/report?station=demo").get("statusCode"));
    ok("/report?requestId=baja:Job@x&state=success@1");
    // The request id is matched without regard to case ("BAJA:job" finds "baja:Job"), and
    // delete=true removes it, so the next lookup answers "unknown".
    assertEquals("success@1", ok("/requeststate?requestId=BAJA:job@x&delete=true").get("state"));
    assertEquals("unknown", ok("/requeststate?requestId=baja:Job@x").get("state"));
    status(400, "/requeststate");
    status(400, "/requeststate?request=&=&=&&&&===&");
    status(400, "/report");
    status(400, "/report?request");
    // A report with an id but no state is rejected, as are missing or empty parameters.
    status(400, "/report?requestId=baja:Job@x");
  }

  @Test public void actionsOnASedonaRegistry() throws Exception
  {
    File dir = Files.createTempDirectory("sedona").toFile();
    new File(dir, "a1").mkdirs();
    AppRegistry registry = new AppRegistry("sedona", dir.getPath(), NiagaraDaemon.filterBundle.get("sedona"));
    SedonaUdp.create(registry);
    // Loads with a limit of 1, so a1 starts and later apps may not.
    registry.loadApps(1);
    Field f = NiagaraDaemon.class.getDeclaredField("registries");
    f.setAccessible(true);
    // The registry is added to the daemon's private list; the finally removes it so
    // noRegistriesHere still sees none.
    ArrayList registries = (ArrayList)f.get(DaemonHttpTest.daemon());
    registries.add(registry);
    try
    {
      XElem list = ok("/sedona?action=list");
      assertEquals("sedonas", list.name());
      assertEquals("starting", value(list, "a1", "status"));
      // a1 has the default log buffer size of 65536.
      assertEquals("65536", value(list, "a1", "logbuffersize"));
      assertEquals("a1", ok("/applist").elem("app").elem("sedona").get("name"));
      // a sedona app reports itself running
      ok("/report?station=a1&sox=1876");
      assertEquals("running", value(ok("/sedona?action=list"), "a1", "status"));

      // a new folder is found by update; it may not start while a1 runs (limit 1)
      new File(dir, "a2").mkdirs();
      assertEquals("idle", value(ok("/sedona?action=update"), "a2", "status"));
      // Starting a2 leaves it idle while a1 uses the one slot.
      assertEquals("idle", ok("/sedona?action=start&sedona=a2").elem("status").get("value"));

      // With save=false the settings change in memory only and the app is marked dirty; the later
      // plain update writes app.properties.
      ok("/sedona?action=update&sedona=a2&isautorestart=false&logbuffersize=6000&save=false");
      list = ok("/sedona?action=list");
      assertEquals("false", value(list, "a2", "isautorestart"));
      assertEquals("6000", value(list, "a2", "logbuffersize"));
      assertEquals("true", value(list, "a2", "isdirty"));
      // A log buffer size that is not a number and an isdisabled that is not a boolean both answer
      // 400.
      status(400, "/sedona?action=update&sedona=a2&logbuffersize=x");
      status(400, "/sedona?action=update&sedona=a2&isdisabled=maybe");
      ok("/sedona?action=update&sedona=a2");
      assertTrue(new File(dir, "a2/app.properties").exists());

      // Stopping a1 with restartOverride=0 frees the slot, so a2 can now start.
      ok("/sedona?action=stop&sedona=a1&restartOverride=0");
      assertEquals("idle", ok("/sedona?action=wait&sedona=a1").elem("status").get("value"));
      assertEquals("starting", ok("/sedona?action=start&sedona=a2").elem("status").get("value"));
      assertTrue(get("/sedona?action=getoutput&sedona=a2&follow=false").endsWith("sedona: a2 launched\n"));
      ok("/sedona?action=clearoutput&sedona=a2");
      assertEquals("", body(get("/sedona?action=getoutput&sedona=a2&follow=false")));
      ok("/sedona?action=tell&sedona=a2&message=help");
      ok("/sedona?action=threads&sedona=a2");
      // Stopping an unknown app answers 200, unlike start, wait and getoutput for one.
      ok("/sedona?action=stop&sedona=nosuch");
      assertEquals("idle", value(ok("/sedona?action=stop&sedona=all"), "a2", "status"));
      ok("/sedona?action=kill&sedona=a2&restartOverride=0&block=false");

      String[] bad = { "", "action=", "action=foo&sedona=a2", "action=start&sedona=nosuch", "action=start",
                       "action=tell&sedona=a2", "action=wait&sedona=nosuch", "action=delete",
                       "action=getoutput&sedona=nosuch", "action=stop&sedona=a2&restartOverride=x" };
      for (int i = 0; i < bad.length; i++)
        status(400, "/sedona?" + bad[i]);

      // Delete removes the app from the list and its folder from disk.
      assertNull(value(ok("/sedona?action=delete&sedona=a2"), "a2", "status"));
      assertFalse(new File(dir, "a2").exists());
    }
    finally
    {
      registries.remove(registry);
    }
  }
}
