package com.tridium.niagarad.http;

import com.tridium.niagarad.crypto.DaemonCryptoManager;
import com.tridium.niagarad.log.FilteredLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ServerSocketFactory;

/**
 * The daemon's web server: listens on the HTTP port (and the HTTPS
 * port when enabled), hands each connection to a ServiceThread of
 * its ThreadPool, and keeps the registered servlets.
 * States: 0 new, 1 running, 2 stopping, 3 stopped.
 **/

public class WebServer
{
  /**
   * Reads port, httpsEnabled, httpsPort, httpsOnly, httpsProtocol and
   * httpsCert from props.
   **/
  public WebServer(Properties props, FilteredLog filter, Authenticator authenticator)
  {
    this.filter = filter;
    this.authenticator = authenticator;
    // Port properties must be integers; a bad value throws NumberFormatException from the
    // constructor.
    httpPort = Integer.parseInt(props.getProperty("port", "3011"));
    httpsPort = Integer.parseInt(props.getProperty("httpsPort", "5011"));
    // Any value other than "true" (in any case) counts as false.
    sslEnabled = Boolean.valueOf(props.getProperty("httpsEnabled", "false")).booleanValue();
    sslOnly = Boolean.valueOf(props.getProperty("httpsOnly", "false")).booleanValue();
    httpsProtocol = props.getProperty("httpsProtocol", "TLSv1.2");
    httpsCert = props.getProperty("httpsCert", "tridium");
  }

  /**
   * Registers the servlet when its doInit returns true.
   **/
  public synchronized boolean addServlet(Servlet servlet)
  {
    if (!servlet.doInit())
    {
      filter.error("webServer: servlet " + servlet.getName() + " did not initialize, not registered");
      return false;
    }
    // server is set only after doInit succeeds, so getServer returns null inside doInit.
    servlet.server = this;
    servlets.add(servlet);
    return true;
  }

  /**
   * Starts the registered servlets, then listens.  A servlet whose
   * doStart returns false stays idle and is not served.
   **/
  public synchronized void start()
    throws IOException
  {
    for (int i = 0; i < servlets.size(); i++)
    {
      Servlet s = (Servlet)servlets.get(i);
      // Servlets start before the sockets open, so no request reaches one that is still starting.
      s.state = s.doStart() ? "running" : "idle";
    }

    pool = new ThreadPool(this, POOL_SIZE);
    httpSocket = new ServerSocket(httpPort);
    // Port 0 picks a free port, and reading it back reports the actual one.
    httpPort = httpSocket.getLocalPort();
    listen(httpSocket, false);
    filter.message("webServer: http listening on port " + httpPort);

    // An HTTPS failure does not fail start. HTTP keeps serving and isSSLMisconfigured becomes
    // true.
    if (sslEnabled)
    {
      DaemonCryptoManager cm = DaemonCryptoManager.getInstance();
      try
      {
        if (cm == null)
          throw new Exception("no crypto manager");
        ServerSocketFactory f = cm.getServerSocketFactory(httpsProtocol, httpsCert, true);
        httpsSocket = f.createServerSocket(httpsPort);
        httpsPort = httpsSocket.getLocalPort();
        listen(httpsSocket, true);
        filter.message("webServer: https listening on port " + httpsPort);
      }
      catch (Exception e)
      {
        sslMisconfigured = true;
        filter.error("webServer: https not available: " + e);
      }
    }
    // Reached only when the HTTP listener opened; an IOException there leaves state at 0.
    state = 1;
  }

  /**
   * Stops the servlets, the listeners and the service threads.
   **/
  public void stop()
  {
    Servlet[] all;
    synchronized(this)
    {
      // Only a running server stops. The state change under the lock makes a second call return.
      if (state != 1)
        return;
      state = 2;
      // A copy is taken, so doStop runs without holding the server lock.
      all = getServlets();
    }
    for (int i = 0; i < all.length; i++)
    {
      // Servlets that never started are not sent doStop.
      if (!all[i].state.equals("running"))
        continue;
      all[i].state = "stopping";
      all[i].doStop();
      all[i].state = "idle";
    }
    // Closing the sockets makes accept throw, and the listener loops end because isClosed is then
    // true.
    try { httpSocket.close(); } catch (IOException e) {}
    try { if (httpsSocket != null) httpsSocket.close(); } catch (IOException e) {}
    pool.stopAll();
    state = 3;
    filter.message("webServer: stopped");
  }

  public int getState() { return state; }

  /**
   * Returns the running servlet of that name, else the running default
   * servlet (named ""), or null.
   **/
  public synchronized Servlet getServlet(String name)
  {
    Servlet fallback = null;
    for (int i = 0; i < servlets.size(); i++)
    {
      Servlet s = (Servlet)servlets.get(i);
      // Names match in any case. A servlet that is not running is skipped, so its requests go to
      // the default servlet.
      if (s.getName().equalsIgnoreCase(name) && s.state.equals("running"))
        return s;
      if (s.getName().length() == 0 && s.state.equals("running"))
        fallback = s;
    }
    return fallback;
  }

  /**
   * Returns every registered servlet, running or not.
   **/
  public synchronized Servlet[] getServlets()
  {
    return (Servlet[])servlets.toArray(new Servlet[servlets.size()]);
  }

  public Authenticator getAuthenticator() { return authenticator; }

  public int getHttpPort() { return httpPort; }

  public int getHttpsPort() { return httpsPort; }

  public boolean isSSLEnabled() { return sslEnabled; }

  public boolean isSSLOnly() { return sslOnly; }

  /**
   * True when HTTPS is enabled but its listener could not be made.
   **/
  public boolean isSSLMisconfigured() { return sslMisconfigured; }

  private void listen(final ServerSocket ss, final boolean secure)
  {
    Thread t = new Thread(secure ? "Niagarad:HttpsListener" : "Niagarad:HttpListener")
    {
      public void run()
      {
        while (!ss.isClosed())
        {
          Socket sock;
          try
          {
            sock = ss.accept();
          }
          catch (IOException e)
          {
            // A failure after close is the normal way out of the loop, so only other failures are
            // logged.
            if (!ss.isClosed())
              filter.error("webServer: accept failed: " + e.getMessage());
            continue;
          }
          // getThread returns null when every service thread is busy, and the connection is then
          // closed at once.
          ServiceThread st = pool.getThread();
          try
          {
            if (st == null)
            {
              filter.warning("webServer: all service threads busy, connection refused");
              sock.close();
            }
            else
              st.newConnection(sock, secure);
          }
          catch (IOException e)
          {
            filter.error("webServer: connection failed: " + e.getMessage());
            try { sock.close(); } catch (IOException e2) {}
            // The thread taken for a failed connection goes back to the pool.
            if (st != null)
              pool.releaseThread(st);
          }
        }
      }
    };
    t.start();
  }

  public FilteredLog filter;

  private Authenticator authenticator;
  private ArrayList servlets = new ArrayList();
  private ThreadPool pool;
  private ServerSocket httpSocket;
  private ServerSocket httpsSocket;
  private int httpPort;
  private int httpsPort;
  private boolean sslEnabled;
  private boolean sslOnly;
  private boolean sslMisconfigured;
  private String httpsProtocol;
  private String httpsCert;
  private volatile int state;

  // A kept-alive connection holds its service thread until the client
  // closes it or stays silent for 30 s; clients that never close (the
  // servlet test runner opens under 200 connections in one run, closing
  // few) must not fill the pool.
  private static final int POOL_SIZE = 256;
}
