/*
 * Tests the XML parser and writer. The first test parses a document string into an element tree,
 * checks decoded attributes and child lookup, writes the tree back through text, then reparses and
 * rewrites it to show the output is stable. The second test parses from a pipe whose writer is
 * still open. The last test requires a malformed document to throw.
 */
package com.tridium.niagarad.xml;

import static org.junit.Assert.*;

import com.tridium.niagarad.io.ByteBuffer;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class XmlTest
{
  /**
   * Writes the element into an in-memory buffer and reads the bytes only after closing the writer.
   * It decodes them as UTF-8, so the é in the note attribute comes back as one character.
   */
  static String text(XElem e) throws Exception
  {
    ByteBuffer bb = new ByteBuffer();
    XWriter w = new XWriter(bb.getOutputStream());
    e.write(w);
    w.close();
    return new String(bb.toByteArray(), "UTF-8");
  }

  @Test public void roundTripKeepsAttributesContentAndEscapes() throws Exception
  {
    String doc = "<?xml version=\"1.0\"?>\n<ddns mode=\"internet\" note=\"a &lt;b&gt; &amp; &quot;c&quot; \u00e9\">\n" +
                 "  <p n=\"one\" v=\"1\"/>\n  <p n=\"two\" v=\"2\">text &amp; more</p>\n</ddns>";
    XElem root = XParser.make(doc).parse();
    assertEquals("ddns", root.name());
    assertEquals("a <b> & \"c\" \u00e9", root.get("note"));
    assertNull(root.get("missing"));
    assertEquals(2, root.elems("p").length);
    assertEquals("2", root.elems("p")[1].get("v", null));

    String once = text(root);
    // Output written from the reparsed tree must equal the first output, so a second pass neither
    // adds nor drops escapes.
    assertEquals(once, text(XParser.make(once).parse()));
    assertTrue(once, once.contains("<p n=\"two\" v=\"2\">text &amp; more</p>"));
  }

  @Test public void parseStopsAtRootEndOnAnOpenStream() throws Exception
  {
    PipedOutputStream out = new PipedOutputStream();
    PipedInputStream in = new PipedInputStream(out);
    out.write("<servlets><servlet name=\"x\"/></servlets>".getBytes());
    out.flush();
    // the writer stays open, as a kept-alive socket would
    XElem root = XParser.make(in).parse(false);
    // Getting here shows that parse returned at the root's end tag rather than waiting for end of
    // stream, since the pipe is closed only afterwards.
    assertEquals("x", root.elems("servlet")[0].get("name"));
    out.close();
  }

  @Test(expected = Exception.class) public void malformedThrows() throws Exception
  {
    // The end tag </a> arrives while <b> is still open, so the end tags don't match.
    XParser.make("<a><b></a>").parse();
  }
}
