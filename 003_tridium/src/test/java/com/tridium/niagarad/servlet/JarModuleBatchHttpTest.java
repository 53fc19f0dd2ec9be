/*
 * Tests the /jars, /moduleInfo and /batch servlets on the shared daemon, using two jars that setUp
 * writes into baja.home/modules: t.jar with one module.xml entry, and bad.jar, which is plain
 * text. /jars serves one entry of a jar named by its path. /moduleInfo reports each jar with a
 * status and its module element. /batch runs a list of request paths sent in one POST.
 */
package com.tridium.niagarad.servlet;

import static com.tridium.niagarad.DaemonHttpTest.AUTH;
import static com.tridium.niagarad.DaemonHttpTest.http;
import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /jars, /moduleInfo and /batch on the daemon of DaemonHttpTest, with a module t.jar and a
 * corrupt bad.jar in baja.home/modules.
 */
public class JarModuleBatchHttpTest
{
  /**
   * The exact bytes stored as t.jar's module.xml; the /jars test compares the reply body with it.
   */
  static final String MODULE = "<module name=\"t\" vendor=\"v\"/>";

  @BeforeClass public static void setUp() throws Exception
  {
    DaemonHttpTest.daemon();
    File modules = new File(System.getProperty("baja.home"), "modules");
    modules.mkdirs();
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(modules, "t.jar")));
    zip.putNextEntry(new ZipEntry("META-INF/module.xml"));
    zip.write(MODULE.getBytes());
    zip.close();
    // A text file with a .jar name, which /moduleInfo reports as corrupt.
    Files.write(new File(modules, "bad.jar").toPath(), "not a zip".getBytes());
  }

  static XElem body(String rep) throws Exception
  {
    // Parses what follows the last blank line, skipping every header block that comes before it.
    return XParser.make(rep.substring(rep.lastIndexOf("\r\n\r\n") + 4)).parse();
  }

  @Test public void jarEntriesAndErrors() throws Exception
  {
    assertTrue(http("GET", "/jars/niagara/modules/t.jar/META-INF/module.xml", AUTH).endsWith("\r\n\r\n" + MODULE));
    // A path that names no jar and a path that ends at a folder give 400; a missing jar or a
    // missing entry in an existing jar gives 404.
    assertTrue(http("GET", "/jars/foobar", AUTH).startsWith("HTTP/1.1 400"));
    assertTrue(http("GET", "/jars/niagara/modules", AUTH).startsWith("HTTP/1.1 400"));
    assertTrue(http("GET", "/jars/niagara/modules/none.jar", AUTH).startsWith("HTTP/1.1 404"));
    assertTrue(http("GET", "/jars/niagara/modules/t.jar/none.xml", AUTH).startsWith("HTTP/1.1 404"));
  }

  @Test public void moduleInfoDescribesEachJar() throws Exception
  {
    XElem[] items = body(http("GET", "/moduleInfo?full=true&sendCrc=true", AUTH)).elems("moduleItem");
    // Both files in modules are listed, bad.jar first.
    assertEquals(2, items.length);
    assertEquals("modules/bad.jar", items[0].get("path"));
    assertEquals("corrupt", items[0].get("status"));
    assertEquals("ok", items[1].get("status"));
    // With these flags the good jar carries a positive crc and the vendor from its module.xml.
    assertTrue(items[1].getl("crc") > 0);
    assertEquals("v", items[1].elem("module").get("vendor"));
  }

  @Test public void batchRunsDaemonServletsOnly() throws Exception
  {
    assertTrue(http("GET", "/batch", AUTH).startsWith("HTTP/1.1 400"));
    // One path per line, ended by an empty line.
    String lines = "/servlets\r\n/getdaemonoutput\r\n/nosuch\r\n/servlets/x\r\n\r\n";
    Socket s = DaemonHttpTest.open("POST", "/batch", AUTH + "Content-Length: " + lines.length() + "\r\n");
    s.getOutputStream().write(lines.getBytes());
    String rep = DaemonHttpTest.read(s.getInputStream(), "</batch>");
    s.close();
    assertTrue(rep, rep.contains("HTTP/1.1 200"));
    XElem[] e = body(rep).elems();
    assertEquals(4, e.length);
    assertEquals("servlets", e[0].name());
    // Only /servlets runs. The unknown path, the sub path of /servlets and /getdaemonoutput each
    // come back as an element with code 404.
    for (int i = 1; i < 4; i++)
      assertEquals(404, e[i].geti("code"));
  }
}
