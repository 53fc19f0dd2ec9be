/*
 * Tests that the client session answers a 401 by resending with its credential on the same
 * connection, and reads a kept-alive body only up to its Content-Length. serve() runs a small
 * loopback server on a daemon thread and counts the connections it accepts.
 */
package com.tridium.niagarad.test.http;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class NiagaraDaemonClientSessionTest
{
  /**
   * Serves every request on a socket it keeps open: 401 with a body until the request carries
   * the Basic credential of user:pw, then 200 with "hello". Returns the port.
   */
  private static int serve(AtomicInteger accepts) throws Exception
  {
    ServerSocket ss = new ServerSocket(0);
    Thread t = new Thread(() -> {
      try
      {
        for (;;)
        {
          Socket s = ss.accept();
          accepts.incrementAndGet();
          BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
          OutputStream out = s.getOutputStream();
          String line, auth = null;
          while ((line = r.readLine()) != null)
          {
            // Keeps the credential of the current request; it is reset after each answer, so each
            // request must carry its own.
            if (line.startsWith("Authorization: ")) auth = line.substring(15);
            // Header lines are skipped; the blank line that ends them triggers the answer.
            if (line.length() > 0) continue;
            boolean ok = "Basic dXNlcjpwdw==".equals(auth);
            out.write((ok ? "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello"
                          : "HTTP/1.1 401 Unauthorized\r\nContent-Length: 6\r\n\r\ndenied").getBytes());
            auth = null;
          }
        }
      }
      catch (Exception e) {}
    });
    // A daemon thread, so the blocking accept loop does not keep the JVM alive after the test.
    t.setDaemon(true);
    t.start();
    return ss.getLocalPort();
  }

  @Test(timeout = 20000)
  public void answersChallengeAndReadsKeptAliveBodyToItsEnd() throws Exception
  {
    AtomicInteger accepts = new AtomicInteger();
    NiagaraDaemonClientSession session = new NiagaraDaemonClientSession("localhost", serve(accepts), "user", "pw");
    session.setMethod("GET");
    session.setURI("/servlets");
    HttpConnection conn = session.connect();
    conn.checkOk();
    InputStream in = conn.getInputStream();
    // readAllBytes returns after the five body bytes even though the server keeps the socket open,
    // so the stream ends at Content-Length.
    assertEquals("hello", new String(in.readAllBytes()));
    // The challenge and the retry used one connection.
    assertEquals(1, accepts.get());

    NiagaraDaemonClientSession wrong = new NiagaraDaemonClientSession("localhost", serve(accepts), "user", "bad");
    wrong.setMethod("GET");
    try
    {
      // With the wrong password every answer is 401, and connect throws HttpException.
      wrong.connect();
      fail();
    }
    catch (HttpException e) {}
  }
}
