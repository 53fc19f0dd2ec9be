package com.tridium.niagarad.http;

import com.tridium.niagarad.util.AuthUtil;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.util.TextUtil;

/**
 * A Servlet answers the requests whose uri starts with its name.
 * The web server calls doInit when it is added (false keeps it
 * out), doStart when the server starts and doStop when it stops.
 * Every method a servlet does not override answers 405.
 **/

public class Servlet
{
  public Servlet(String name)
  {
    this.name = name;
  }

  public String getName() { return name; }

  /**
   * Returns the web server this servlet is registered with.
   **/
  public WebServer getServer() { return server; }

  /**
   * Returns "running", "idle" (registered but not started) or "stopping".
   **/
  public String getState() { return state; }

  public boolean doInit() { return true; }

  public boolean doStart() { return true; }

  public void doStop() {}

  public void doGet(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  public void doPost(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  public void doHead(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  public void doDelete(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  public void doPut(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  public void doOptions(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  public void doTrace(HttpRequest req, HttpResponse rep) { rep.sendError(405); }

  /**
   * True to have the server's authenticator check each request; a servlet
   * that returns false is checked by its own authenticate instead.
   **/
  public boolean useDefaultAuthentication() { return true; }

  /**
   * Checks a request when useDefaultAuthentication is false: by default any
   * credential the server's authenticator accepts.
   **/
  public boolean authenticate(HttpRequest req, HttpResponse rep)
  {
    // server is set by WebServer.addServlet and is null before that.
    return AuthUtil.authUser(server.getAuthenticator(), req, rep);
  }

  /**
   * Returns the uri after the servlet name: "/ddns/getconfig" gives "/getconfig".
   **/
  public String getUriWithoutName(String uri)
  {
    // The search starts at index 1, past the leading '/'; "/ddns" with no further '/' gives "".
    int i = uri.indexOf('/', 1);
    return (i == -1) ? "" : uri.substring(i);
  }

  /**
   * Whether an HTTP/1.1 client must send "Expect: 100-continue" to get a
   * 100 Continue; the daemon does not require it.
   **/
  public boolean enforceExpectHeader(HttpRequest req)
  {
    return false;
  }

  /**
   * Answers 100 Continue before a request body is read: to HTTP/1.1
   * clients (only those that sent "Expect: 100-continue" when
   * enforceExpectHeader is true), keeping the "Connection: close" the
   * client asked for, which the reset after the 100 drops.
   **/
  public void sendContinue(HttpRequest req, HttpResponse rep)
  {
    // Needs major and minor versions of at least 1, so an HTTP/1.0 client never gets a 100.
    if (req.getMajorVersion() < 1 || req.getMinorVersion() < 1 ||
        (enforceExpectHeader(req) && !"100-continue".equalsIgnoreCase(req.getField("Expect"))))
      return;
    rep.setStatusCode(100);
    // The 100 goes out at once; reset then clears the response for the real status and headers.
    rep.commit();
    rep.reset();
    if ("close".equalsIgnoreCase(req.getField("Connection")))
      rep.setField("Connection", "close");
  }

  /**
   * Parses a query "a=b&c" into pairs in order; each key and value is
   * form-decoded ('+' is a space, %XX escapes), and a key without '=' gets "".
   **/
  public KeyedList getGetForm(String query)
  {
    KeyedList form = new KeyedList();
    if (query == null)
      return form;
    String[] parts = TextUtil.split(query, '&');
    for (int i = 0; i < parts.length; i++)
    {
      // Empty pairs, as in "a=1&&b=2", are skipped.
      if (parts[i].length() == 0)
        continue;
      int eq = parts[i].indexOf('=');
      // Split at the first '=' only, so "a=b=c" gives key "a" and value "b=c".
      String key = (eq == -1) ? parts[i] : parts[i].substring(0, eq);
      String value = (eq == -1) ? "" : parts[i].substring(eq+1);
      // '+' becomes a space before %XX decoding, so "%2B" still gives a literal '+'.
      form.add(Http.decodeUri(key.replace('+', ' ')), Http.decodeUri(value.replace('+', ' ')));
    }
    return form;
  }

  private String name;
  /**
   * Package-private, so that WebServer can set server and state.
   */
  WebServer server;
  String state = "idle";
}
