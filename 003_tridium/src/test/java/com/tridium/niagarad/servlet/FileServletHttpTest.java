/*
 * Exercises the /niagara file servlet against real files under the shared daemon's baja.home. It
 * covers HEAD and GET of files and folder listings with CRCs, uploads by POST, rename, mkdir,
 * recursive DELETE, and staged transactions. Setup files are written straight to disk, and results
 * are checked both through HTTP replies and by reading the disk. Transactions follow a new,
 * current, commit or abort sequence, keyed by the id that id() pulls from a reply.
 */
package com.tridium.niagarad.servlet;

import static com.tridium.niagarad.DaemonHttpTest.AUTH;
import static com.tridium.niagarad.DaemonHttpTest.http;
import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file servlet (/niagara) on the daemon of DaemonHttpTest: reads, changes and transactions.
 */
public class FileServletHttpTest
{
  /**
   * The shared daemon's baja.home, set once in setUp; each /niagara path in these tests names a
   * file below it.
   */
  static File home;

  @BeforeClass public static void setUp() throws Exception
  {
    DaemonHttpTest.daemon();
    home = new File(System.getProperty("baja.home"));
  }

  /** POSTs the body; reads up to the end of the answer page (the connection stays open after a 100). */
  static String post(String uri, String body) throws Exception
  {
    // The body is written right after the headers without waiting for the 100. Content-Length uses
    // body.length(), which equals the byte count only for ASCII bodies like these.
    Socket s = DaemonHttpTest.open("POST", uri, AUTH + "Content-Length: " + body.length() + "\r\nExpect: 100-continue\r\n");
    s.getOutputStream().write(body.getBytes());
    // Reads up to the closing html tag of the final page, since the open connection gives no end
    // of stream.
    String rep = DaemonHttpTest.read(s.getInputStream(), "</html>");
    s.close();
    return rep;
  }

  static String id(String rep)
  {
    // Takes the first run of non-blank characters after "transactionId: " in the reply; if none is
    // there, the assertion fails and shows the reply.
    Matcher m = Pattern.compile("transactionId: (\\S+)").matcher(rep);
    assertTrue(rep, m.find());
    return m.group(1);
  }

  static String read(String path) throws Exception
  {
    // Reads a file under baja.home as text, straight from disk rather than through the daemon.
    return new String(Files.readAllBytes(new File(home, path).toPath()));
  }

  @Test public void readListUploadRenameDelete() throws Exception
  {
    new File(home, "ft").mkdirs();
    Files.write(new File(home, "ft/a.txt").toPath(), "hello".getBytes());
    // The expected File-CRC is the decimal CRC32 of the five bytes just written.
    CRC32 crc = new CRC32();
    crc.update("hello".getBytes());

    String head = http("HEAD", "/niagara/ft/a.txt?sendCrc=true", AUTH);
    assertTrue(head, head.startsWith("HTTP/1.1 200") && head.contains("Content-Length: 5\r\n") &&
               head.contains("File-CRC: " + crc.getValue() + "\r\n") && head.contains("Last-Modified: "));
    assertTrue(http("GET", "/niagara/ft/a.txt", AUTH).endsWith("\r\n\r\nhello"));
    String list = http("GET", "/niagara/ft?sendCrc=true", AUTH);
    assertTrue(list, list.contains("<directory name=\"ft\">") && list.contains("<file name=\"a.txt\" size=\"5\" lastModified=") &&
               list.contains("crc=\"" + crc.getValue() + "\""));
    assertTrue(http("GET", "/niagara?fsinfo=true", AUTH).contains("<filesystem root="));

    // A POST to a new path creates the file and answers 201.
    assertTrue(post("/niagara/ft/b.txt", "data").contains("HTTP/1.1 201"));
    assertEquals("data", read("ft/b.txt"));
    // The rename target is relative to the file's folder, and its missing sub folder is created:
    // ft/b.txt becomes ft/sub/c.txt.
    assertTrue(http("GET", "/niagara/ft/b.txt?rename=sub/c.txt", AUTH).startsWith("HTTP/1.1 200"));
    assertEquals("data", read("ft/sub/c.txt"));
    // b.txt has already moved, so a second rename of it is 404.
    assertTrue(http("GET", "/niagara/ft/b.txt?rename=d.txt", AUTH).startsWith("HTTP/1.1 404"));
    assertTrue(http("GET", "/niagara/ft/new?mkdir=true", AUTH).startsWith("HTTP/1.1 200"));
    assertTrue(new File(home, "ft/new").isDirectory());
    // DELETE of a folder removes it with everything in it. Repeating it on the missing folder
    // still answers 200, while a GET then answers 404.
    assertTrue(http("DELETE", "/niagara/ft", AUTH).startsWith("HTTP/1.1 200"));
    assertFalse(new File(home, "ft").exists());
    assertTrue(http("DELETE", "/niagara/ft", AUTH).startsWith("HTTP/1.1 200"));
    assertTrue(http("GET", "/niagara/ft", AUTH).startsWith("HTTP/1.1 404"));
  }

  /** A file where the upload's folder would be: the upload is refused, not reported as stored. */
  @Test public void uploadBelowAFileFails() throws Exception
  {
    Files.write(new File(home, "plain.txt").toPath(), "x".getBytes());
    // A non-empty body gets 400 and an empty one gets 500.
    assertTrue(post("/niagara/plain.txt/a.txt", "data").contains("HTTP/1.1 400"));
    assertTrue(post("/niagara/plain.txt/b.txt", "").contains("HTTP/1.1 500"));
  }

  /** A link in a deleted folder goes with it; the folder it leads to keeps its files. */
  @Test public void deleteRemovesALinkNotWhatItLeadsTo() throws Exception
  {
    File outside = Files.createTempDirectory("kept").toFile();
    Files.write(new File(outside, "keep.txt").toPath(), "x".getBytes());
    new File(home, "linked").mkdirs();
    // The link inside the folder points to a temp folder outside baja.home.
    Files.createSymbolicLink(new File(home, "linked/to").toPath(), outside.toPath());
    assertTrue(http("DELETE", "/niagara/linked", AUTH).startsWith("HTTP/1.1 200"));
    assertFalse(new File(home, "linked").exists());
    assertTrue(new File(outside, "keep.txt").exists());
  }

  @Test public void transactionsApplyInOrderOnCommitAndNothingOnAbort() throws Exception
  {
    // transaction=new stages the mkdir and opens a transaction; its id is read from the reply and
    // passed with each later step.
    String id = id(http("GET", "/niagara/tx?mkdir=true&transaction=new", AUTH));
    assertTrue(post("/niagara/tx/f.txt?transaction=current&transactionId=" + id, "one").contains("HTTP/1.1 201"));
    assertTrue(post("/niagara/g.txt?transaction=current&transactionId=" + id, "two").contains("HTTP/1.1 201"));
    // Until commit, none of the staged steps reach disk: g.txt is unknown and tx does not exist.
    assertTrue(http("HEAD", "/niagara/g.txt", AUTH).startsWith("HTTP/1.1 404"));
    assertFalse(new File(home, "tx").exists());
    // the upload into tx needs the staged mkdir before it
    assertTrue(http("GET", "/niagara?transaction=commit&transactionId=" + id, AUTH).startsWith("HTTP/1.1 200"));
    // Commit ran the staged mkdir first, then both uploads.
    assertEquals("one", read("tx/f.txt"));
    assertEquals("two", read("g.txt"));

    String id2 = id(http("GET", "/niagara/tx2?mkdir=true&transaction=new", AUTH));
    // The DELETE of tx is staged in the second transaction, so the abort below drops it along with
    // the mkdir of tx2.
    assertTrue(http("DELETE", "/niagara/tx?transaction=current&transactionId=" + id2, AUTH).startsWith("HTTP/1.1 200"));
    assertTrue(http("GET", "/niagara?transaction=abort&transactionId=" + id2, AUTH).startsWith("HTTP/1.1 200"));
    assertFalse(new File(home, "tx2").exists());
    assertEquals("one", read("tx/f.txt"));
    // An aborted id is no longer known, so committing it gives 400.
    assertTrue(http("GET", "/niagara?transaction=commit&transactionId=" + id2, AUTH).startsWith("HTTP/1.1 400"));
  }

  @Test public void badTransactionsAreRefusedBeforeThePath() throws Exception
  {
    Files.write(new File(home, "bad.txt").toPath(), "x".getBytes());
    // A GET naming an unknown transaction id answers 404 even though bad.txt exists, and so does
    // one with no id.
    assertTrue(http("GET", "/niagara/bad.txt?transaction=current&transactionId=123", AUTH).startsWith("HTTP/1.1 404"));
    assertTrue(http("GET", "/niagara/bad.txt?transaction=current", AUTH).startsWith("HTTP/1.1 404"));
    // A DELETE with an unknown id or an unknown transaction value, and a POST with no id, are
    // refused with 400.
    assertTrue(http("DELETE", "/niagara/bad.txt?transaction=current&transactionId=123", AUTH).startsWith("HTTP/1.1 400"));
    assertTrue(http("DELETE", "/niagara/bad.txt?transaction=fffuuu", AUTH).startsWith("HTTP/1.1 400"));
    assertTrue(http("POST", "/niagara/bad.txt?transaction=current", AUTH + "Content-Length: 1\r\n").startsWith("HTTP/1.1 400"));
    // commit and abort are refused when combined with a rename or a mkdir on a path.
    assertTrue(http("GET", "/niagara/bad.txt?rename=good.txt&transaction=commit", AUTH).startsWith("HTTP/1.1 400"));
    assertTrue(http("GET", "/niagara/dir?mkdir=true&transaction=abort", AUTH).startsWith("HTTP/1.1 400"));
    // None of the refused requests changed the disk.
    assertTrue(new File(home, "bad.txt").exists() && !new File(home, "dir").exists());
  }
}
