package com.tridium.niagarad.http;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.io.SocketInput;
import com.tridium.niagarad.io.SocketOutput;
import com.tridium.niagarad.license.Brand;
import com.tridium.niagarad.log.NullLog;
import com.tridium.niagarad.security.AuthenticationInfo;
import com.tridium.niagarad.security.SimpleAuthenticationInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A ServiceThread handles a socket connection, handling
 * multiple requests over that one socket connection.
 * A ServiceThread is intended to be used with a ThreadPool,
 * it may be reused for another connection.
 **/

public class ServiceThread
  extends Http
{
  /**
   * Constructs a ServiceThread.
   **/
  public ServiceThread(ThreadPool pool)
  {
    this.pool = pool;
    this.idle = true;
    this.sock = null;
  }

  /**
   * Start the service thread.
   **/
  public boolean start()
  {
    serviceThread = new NServiceThread(this);
    serviceThread.start();
    StringBuffer sb = new StringBuffer();
    // The message names the new thread by its id, which matches the ids logged later by this
    // thread.
    sb.append("tSrvc: started [tid = ").append(serviceThread.getId()).append("]");
    pool.getServer().filter.trace(sb.toString());
    return true;
  }

  /**
   * Thread body for each new connection.
   **/
  public void run()
  {
    while(!serviceThread.stopRequested)
    {
      try
      {
        waitForConnection();
      }
      catch (InterruptedException e)
      {
        if (serviceThread.stopRequested)
          break;
      }

      // Wait for a request.

      boolean goon = false;

      // The thread waits up to 30 seconds for the first byte; a silent connection is then closed
      // and the thread is returned to the pool.
      if (waitForRequest(ThreadPool.REQUEST_TIMEOUT))
      {
        // Talk with client until the connection is closed.
        goon = handleRequest();
        // Each loop pass handles one request; when goon is true the socket stays open and the next
        // pass waits on it again.
        goon = goon && (!sock.isClosed());
      }

      if (!goon)
      {
        // Make sure we can accept connections.
        synchronized(connMonitor)
        {
          StringBuffer sb = new StringBuffer();
          sb.append("tSrvc: Clean up conn tid ").
              append(Thread.currentThread().getId());
          pool.getServer().filter.trace(sb.toString());

          // Each close runs in its own try, so a failure on one stream does not keep the socket
          // from closing.
          try { if (in != null) in.close(); } catch (Exception e) {}
          try { if (out != null) out.close(); } catch (Exception e) {}
          try { if (sock != null) sock.close(); } catch (Exception e) {}
          // A null sock is the signal waitForConnection waits for to know the thread is free
          // again.
          sock = null;
        }

        // Server states 2 and 3 stop the loop, and so does a stop request.
        if (   serviceThread.stopRequested 
            || pool.getServer().getState() == 2 
            || pool.getServer().getState() == 3
           )
          break;
        
        // Return this thread to the pool

        pool.releaseThread(this);
        pool.getServer().filter.trace("tSrvc: Thread released");
      }
    }
  }

  /**
   * Interrupt the service thread.
   **/
  public void interruptThread()
  {
    if (serviceThread != null && serviceThread.isAlive())
    {
      serviceThread.stopRequested = true;
      serviceThread.interrupt();
    }
  }

  /**
   * Stops the service thread.
  **/

  public void stopThread()
  {
    if ((serviceThread != null) && serviceThread.isAlive())
    {
      // Closing the input wakes a thread that is blocked reading, so join can return within 200
      // ms.
      try { in.close(); } catch (Exception e) {}

      try 
      { 
        serviceThread.join(200); 
      }
      catch (InterruptedException ie)  
      { 
        /* ignore */ 
      }
      
      // The thread reference is dropped even when join timed out and the thread is still running.
      serviceThread.stopRequested = true;
      serviceThread = null;
    }
  }

  /**
   * Returns true if this ServiceThread is idle.
   **/
  public boolean isIdle() { return idle; }

  /**
   * Assigns a new connection to handle for this thread.
   * This wakes this thread from its wait state to handle the
   * given socket connection.
   **/
  public void newConnection(Socket sock, boolean secure)
    throws IOException
  {
    synchronized(connMonitor)
    {
      this.sock = sock;
      // Records whether the connection is secure; plain connections may be redirected to https.
      this.secure = secure;
      in = new BufferedInputStream(this.sock.getInputStream());
      out = this.sock.getOutputStream();
      StringBuffer sb = new StringBuffer();
      sb.append("tSrvc: newConnection ").append(sock.toString());
      pool.getServer().filter.trace(sb.toString());
      // This is called while connMonitor is held, as notify requires.
      signalNewConnection();
    }
  }

  /**
   * Reads in the http requests and sends the response back to
   * the client for each request.
   **/
  public boolean handleRequest()
  {
    Servlet servlet = null;
    boolean goon = false;

    // generic http protocol handling

    SocketInput sin = new SocketInput(sock, in);
    SocketOutput sout = new SocketOutput(sock, out);

    // read request

    HttpRequest req = new HttpRequest(sin);

    if (!req.read(sin))
      return false;
    
    // The request's Connection field is read before the response is built, so a client that asks
    // to close gets "close" echoed back.
    String requestConnection = req.getField("Connection");

    // <i>Connection-token = token</i>
    // is used in the Connection header field.  The semantics of these are as
    // follows: each <i>Connection-token</i> in the HTTP header
    // <i>Connection</i> of a
    // HTTP message designates a header field which is part of the message,
    // but which shall not be forwarded to another connection when the
    // message is proxied.  A conforming HTTP/1.1 client must be able to parse
    // such fields, although they may be ignored.  A conforming server must not
    // generate them in response to a <i>Connection</i> field in a client
    // request.

    HttpResponse rep = new HttpResponse(sout);

    // If the client closes, then close too

    if (requestConnection != null &&
        requestConnection.equalsIgnoreCase("close"))
      rep.setField("Connection", "close");

    // Answer with the request's version
    
    rep.setVersion(req.getVersion());

    String method = req.getMethod();
    rep.setMethod(method);
    
    String uri = req.getUri();
    if (uri == null)
      return false;

    // /robots.txt is answered before the https redirect, brand checks and authentication, and the
    // connection then closes.
    if (uri.equalsIgnoreCase("/robots.txt"))
    {
      rep.setField("Content-Type", "text/plain");
      // ROBOTS_TXT is plain ASCII, so its character count equals its byte count.
      rep.setField("Content-Length", String.valueOf(ROBOTS_TXT.length()));
      rep.setField("Connection","close");
      rep.getOutput().writeString(ROBOTS_TXT);
      rep.commit();
      return false;
    }

    // Redirect plain connections to https when only SSL is allowed

    if (!secure && shouldRedirect())
    {
      return redirect(req, rep);
    }

    // Handle Baja-Station-Brand and Baja-Wb-Brand headers

    String brandName = req.getField("Baja-Station-Brand");

    // Baja-Station-Brand takes precedence; Baja-Wb-Brand is checked only when the station header
    // is absent.
    if (brandName == null)
    {
      String wbBrandName = req.getField("Baja-Wb-Brand");

      if ((wbBrandName != null) && (!Brand.checkWbIn(wbBrandName, NullLog.getInstance())))
      {
        rep.sendError(403);
        goon = !rep.shouldClose();
        return goon;
      }
    }
    else
    {
      if (!Brand.checkWbIn(brandName, NullLog.getInstance()))
      {
        rep.sendError(403);
        goon = !rep.shouldClose();
        return goon;
      }
    }

    // Handle niagara-tunnel header

    boolean tunneled = false;
    String tunnelValue = req.getField("niagara-tunnel");

    if (tunnelValue != null)
    {
      tunneled = true;
    }

    if (tunneled)
    {
      // The request's tunnel value is echoed back unless a niagara-tunnel field is already set on
      // the response.
      if (rep.getField("niagara-tunnel") == null)
      {
        rep.addField("niagara-tunnel", tunnelValue);
      }

      rep.addField("Tunneled-Connection-Endpoint", "true");
    }

    // Look up the servlet for the request uri
    
    servlet = pool.getServer().getServlet(Http.getServletName(req.getUri()));
    if (servlet == null)
    {
      rep.sendError(500);
      goon = !rep.shouldClose();
      return goon;
    }

    // Responses from the servlet named "check" always close the connection.
    if (servlet.getName().equalsIgnoreCase("check"))
      rep.setField("Connection", "close");

    if (servlet.useDefaultAuthentication())
    {
      if (!authenticate(req, rep))
      {
        rep.sendError(401);
        goon = !rep.shouldClose();
        return goon;
      }
    }
    else if (!servlet.authenticate(req, rep))
    {
      rep.sendError(401);
      goon = !rep.shouldClose();
      return goon;
    }
      
    // Handle the request, writes back response.
    
    StringBuffer sb = new StringBuffer();
    sb.append("tSrvc: handleRequest ").append(req.getMethod()).append(": ").append(req.getUri());
    pool.getServer().filter.trace(sb.toString());
    
    if (method.equalsIgnoreCase("GET"))
    {
      servlet.doGet(req, rep);
    }
    else if (method.equalsIgnoreCase("POST"))
    {
      servlet.doPost(req, rep);
    }
    else if (method.equalsIgnoreCase("HEAD"))
    {
      servlet.doHead(req, rep);
    }
    else if (method.equalsIgnoreCase("DELETE"))
    {
      servlet.doDelete(req, rep);
    }
    else if (method.equalsIgnoreCase("PUT"))
    {
      servlet.doPut(req, rep);
    }
    else if (method.equalsIgnoreCase("OPTIONS"))
    {
      servlet.doOptions(req, rep);
    }
    else if (method.equalsIgnoreCase("TRACE"))
    {
      servlet.doTrace(req, rep);
    }
    else
    {
      // For unknown methods no body is written and no length is set, so shouldClose closes the
      // connection.
      rep.setStatusCode(405);
      rep.setField("Connection", "close"); 
      rep.setField("Allow", "GET,POST,HEAD,DELETE,PUT,OPTIONS,TRACE");
    }

    // This commits the header even when the servlet never wrote anything.
    rep.commit();
    goon = !rep.shouldClose();
    return goon;
  }

  private boolean redirect(HttpRequest req, HttpResponse rep)
  {
    String ruri = createRedirectUri(req, rep);

    if (!validateRedirectUri(ruri))
    {
      rep.sendError(403);
    }
    else
    {
      rep.addField("Location", ruri);
      rep.sendError(302);
    }

    rep.setField("Connection", "close"); 

    // Returns false so the connection closes after the redirect or error.
    return false;
  }

  private boolean validateRedirectUri(String ruri)
  {
    String scheme = "https://";
    // Only an absolute https URI may be sent in Location.
    if (ruri == null || !ruri.startsWith(scheme))
      return false;

    // no control characters may end up in the Location header
    for (int i = 0; i < ruri.length(); i++)
    {
      char c = ruri.charAt(i);
      if (c < 0x20 || c == 0x7f)
        return false;
    }

    int start = scheme.length();
    int end = ruri.indexOf('/', start);
    String authority = (end == -1) ? ruri.substring(start) : ruri.substring(start, end);

    int colon = authority.lastIndexOf(':');
    // The authority must end in a non-empty port after its last colon, with something before that
    // colon.
    if (colon <= 0 || colon == authority.length() - 1)
      return false;

    String host = authority.substring(0, colon);
    String port = authority.substring(colon + 1);

    for (int i = 0; i < port.length(); i++)
    {
      // The port may hold only digits.
      if (!Character.isDigit(port.charAt(i)))
        return false;
    }

    for (int i = 0; i < host.length(); i++)
    {
      char c = host.charAt(i);
      // The host may hold only letters, digits and these marks; brackets and ':' allow IPv6
      // literals.
      if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ||
            c == '[' || c == ']' || c == ':'))
        return false;
    }

    return true;
  }

  private String createRedirectUri(HttpRequest req, HttpResponse rep)
  {
    NiagaraDaemon nd = NiagaraDaemon.getInstance();
    WebServer webs = nd.webServer;

    String uri = req.getUri();
    String qry = req.getQuery();

    String host = req.getField("Host");

    if (host != null && host.length() > 0)
    {
      // This strips the plain http port from the Host value so the https port can be put in its
      // place.
      int portIndex = host.indexOf(":" + webs.getHttpPort());

      if (portIndex > 0)
      {
        host = host.substring(0, portIndex);
      }
    }
    else
    {
      // Without a Host there is nowhere to redirect to: validateRedirectUri rejects null (403).
      return null;
    }

    StringBuffer sb = new StringBuffer();

    sb.append("https://");
    sb.append(host);
    sb.append(":").append(webs.getHttpsPort());
    sb.append(uri);

    if (qry != null && qry.length() > 0)
    {
      // The encoded query is used, so its escaping passes through into the redirect unchanged.
      sb.append("?").append(qry);
    }

    return sb.toString();
  }

  private boolean shouldRedirect()
  {
    WebServer webs = pool.getServer();
    return webs.isSSLEnabled() && webs.isSSLOnly() && !webs.isSSLMisconfigured();
  }

  /**
   * Waits for a new connection to this thread.
   **/
  protected void waitForConnection()
    throws InterruptedException
  {
    for(;;)
    {
      synchronized(connMonitor)
      {
        // The loop guards against spurious wakeups; it exits only once newConnection has set sock.
        if (sock == null)
          connMonitor.wait();
        else
          break;
      }
    }
  }
  
  /**
   * Waits up to timeout (seconds) for a new request.
   **/
  protected boolean waitForRequest(int timeout_sec)
  {
    synchronized(connMonitor)
    {
      if (sock == null)
        return false;
      
      try
      {
        // Bytes already buffered count as a request without blocking.
        if (in.available() > 0)
          return true;

        if (!in.markSupported())
          return false;

        // The timeout stays set on the socket and so also limits later reads of the request.
        sock.setSoTimeout(timeout_sec * 1000);

        // read single character
        
        in.mark(1);
        int t = in.read();
        if (t < 0)
          return false;
        in.reset();
        
        return true;
      }
      catch (SocketTimeoutException e)
      {
        pool.getServer().filter.trace("tSrvc: request timeout");
        return false;
      }
      catch (IOException e)
      {
        // An IO error is logged only when the server is not in state 2 or 3.
        if (  pool.getServer().getState() != 2
           && pool.getServer().getState() != 3
           )
        {
          StringBuffer sb = new StringBuffer();
          sb.append("tSrvc: socket error: ")
            .append(e.getMessage())
            .append(" tid ")
            .append(Thread.currentThread().getId());

          pool.getServer().filter.error( sb.toString() );
        }
        return false;
      }
    }
  }
  
  /**
   * Interrupts current wait, and waits for new connection.
   */
  protected void signalNewConnection()
  {
    connMonitor.notify();
  }

  protected boolean authenticate(HttpRequest req, HttpResponse rep)
  {
    AuthenticationInfo ai = null;
    Authenticator auth = pool.getServer().getAuthenticator();

    if (auth == null)
    {
      // With no authenticator set, every request is accepted as an anonymous user.
      ai = new SimpleAuthenticationInfo("anonymous", true);
    }
    else
    {
      ai = auth.makeAuthInfo(req, rep);
    }

    req.setAuthInfo(ai);

    if (ai == null)
      return false;
    else
      return true;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Socket sock = null;
  private boolean secure = false;
  private final Object connMonitor = new Object();
  boolean idle;
  ThreadPool pool = null;
  private static final String ROBOTS_TXT = "User-agent: *\nDisallow: /\n";
  private static int count = 0;
  private NServiceThread serviceThread = null;
  BufferedInputStream in;
  OutputStream out;

///////////////////////////////////////////////////////////////
// ServiceThread
///////////////////////////////////////////////////////////////

  private static class NServiceThread extends Thread
  {
    public NServiceThread(ServiceThread owner)
    {
      // count is not synchronized; threads created at the same time may get the same name number.
      super("Niagarad:ServiceThread-" + (count++));
      this.owner = owner;
      this.stopRequested = false;
      // A daemon thread does not keep the JVM alive.
      setDaemon(true);
    }

    public void run()
    {
      owner.run();
    }

    boolean stopRequested;
    private final ServiceThread owner;

  }

}
