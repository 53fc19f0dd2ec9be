/*
 * Feeds raw request lines from memory through HttpRequest and checks how the path, the servlet
 * name and the query form come out. Servlet splits its name off the path and decodes the query
 * into an ordered KeyedList.
 */
package com.tridium.niagarad.http;

import static org.junit.Assert.*;

import com.tridium.niagarad.io.SocketInput;
import com.tridium.niagarad.util.KeyedList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class QueryFormTest
{
  static HttpRequest request(String line) throws Exception
  {
    // The added blank line ends the header block so read() finishes.
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream((line + "\r\n\r\n").getBytes("UTF-8")));
    HttpRequest req = new HttpRequest(new SocketInput(null, in));
    assertTrue(req.read(new SocketInput(null, in)));
    return req;
  }

  @Test public void encodedQueryParsesInOrder() throws Exception
  {
    // %20 and + become spaces, %2B and %26 stay literal in the value, a key with no "=" maps to
    // "", and %C3%A9 decodes as UTF-8 to one character.
    HttpRequest req = request("GET /ddns/getconfigtemplate?provider=ex%20ample&a+b=c%2Bd%26e&update&n=%C3%A9 HTTP/1.1");
    assertEquals("/ddns/getconfigtemplate", req.getUri());
    assertEquals("ddns", Http.getServletName(req.getUri()));
    Servlet servlet = new Servlet("ddns");
    assertEquals("/getconfigtemplate", servlet.getUriWithoutName(req.getUri()));

    KeyedList form = servlet.getGetForm(req.getQuery());
    assertEquals(4, form.size());
    assertEquals("provider", form.getKey(0));
    assertEquals("ex ample", form.get("provider", null));
    assertEquals("c+d&e", form.get("a b", null));
    assertTrue(form.containsKey("update"));
    assertEquals("", form.get("update", null));
    assertEquals("\u00e9", form.get("n", null));
    assertEquals("tzo", form.get("missing", "tzo"));
  }

  @Test public void decodedUriKeepsEscapedQuestionMarkAndBadEscapes() throws Exception
  {
    // A decoded %3F stays in the path instead of opening a query, and the malformed %zz is left as
    // written.
    HttpRequest req = request("GET /a%3Fb=1%zz HTTP/1.1");
    assertEquals("/a?b=1%zz", req.getUri());
    assertEquals("", req.getDecodedQuery());
    assertEquals("", req.getQuery());
    assertEquals(0, new Servlet("a").getGetForm(req.getQuery()).size());
  }
}
