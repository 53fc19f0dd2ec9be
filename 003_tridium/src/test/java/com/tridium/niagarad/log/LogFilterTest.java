/*
 * Checks the per-category log filter levels of FilteredLogBundle, their saving to the properties
 * file, and the fixed-size LogBuffer.
 */
package com.tridium.niagarad.log;

import static org.junit.Assert.*;

import com.tridium.niagarad.io.SocketOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class LogFilterTest
{
  /**
   * Streams the buffer's text into memory through a SocketOutput without a socket.
   */
  static String contents(LogBuffer lb)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SocketOutput so = new SocketOutput(null, out);
    lb.streamBufferContents(so, false, false);
    return out.toString();
  }

  @Test public void bundleLevelsFilterAndSave() throws Exception
  {
    File f = new File(Files.createTempDirectory("filters").toFile(), "logfilters.properties");
    FileWriter w = new FileWriter(f);
    // Two categories get levels; webServer has no entry, so it falls back to a default.
    w.write("ddns=0\nsedonaUdp=3\n");
    w.close();

    LogBuffer lb = new LogBuffer(4096);
    FilteredLogBundle bundle = new FilteredLogBundle(f.getPath(), lb);
    lb.setFilterLevel(0);
    // The bundle is asked for "DDNS" while the file says "ddns", and the trace still passes, so
    // the lookup ignores case.
    bundle.get("DDNS").trace("ddns trace");
    bundle.get("sedonaUdp").warning("udp warning");
    bundle.get("sedonaUdp").error("udp error");
    bundle.get("webServer").trace("web trace");
    bundle.get("webServer").message("web message");

    String out = contents(lb);
    // Each line is the level padded to eight characters, a bracketed time, the thread id, then the
    // message.
    assertTrue(out, out.matches("(?s)TRACE   \\[[^]]+\\] \\[tid = \\d+\\] ddns trace\n.*"));
    assertTrue(out.contains("ERROR   ") && out.contains("udp error\n") && out.contains("web message\n"));
    // sedonaUdp at 3 keeps errors but drops warnings; the unlisted webServer keeps messages but
    // drops traces.
    assertFalse(out.contains("udp warning") || out.contains("web trace"));
    assertEquals("udp error", bundle.get("sedonaUdp").getLastError().nonLocalizedMessage);

    bundle.get("webServer").setFilterLevel(2);
    // Saving writes the changed webServer level while the ddns entry read from the file stays.
    assertTrue(bundle.save());
    Properties p = new Properties();
    FileInputStream in = new FileInputStream(f);
    p.load(in);
    in.close();
    assertEquals("2", p.getProperty("webServer"));
    assertEquals("0", p.getProperty("ddns"));
  }

  @Test public void fullBufferKeepsTheNewestBytes()
  {
    LogBuffer lb = new LogBuffer(100);
    for (int i = 0; i < 20; i++)
      lb.message("line " + i);
    String out = contents(lb);
    // A 100-byte buffer holds only the newest 100 bytes of the 20 lines, so the oldest lines, and
    // likely part of one, are dropped.
    assertEquals(100, out.length());
    assertTrue(out, out.endsWith("line 19\n"));
    assertFalse(out.contains("line 17\n"));
  }
}
