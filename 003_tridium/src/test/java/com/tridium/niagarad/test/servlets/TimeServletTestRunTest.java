/*
 * Feeds TimeServletTest a fixed /time reply from a loopback server, to check that its XML
 * validation rejects a zone whose dst element has a start but no end. serve() answers every
 * request on a connection with the same 200 reply.
 */
package com.tridium.niagarad.test.servlets;

import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class TimeServletTestRunTest
{
  /** Answers every request with 200 and the given XML body; returns the port. */
  private static int serve(String body) throws Exception
  {
    ServerSocket ss = new ServerSocket(0);
    Thread t = new Thread(() -> {
      try
      {
        for (;;)
        {
          Socket s = ss.accept();
          BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
          String line;
          while ((line = r.readLine()) != null)
          {
            if (line.length() > 0) continue;
            // Content-Length uses body.length(), which equals the byte count because the body is
            // ASCII.
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
          }
        }
      }
      catch (Exception e) {}
    });
    t.setDaemon(true);
    t.start();
    return ss.getLocalPort();
  }

  @Test(timeout = 20000)
  public void dstNestedInZoneIsValidated() throws Exception
  {
    DaemonHttpTest.pointRunnerAt(serve(
      "<currentTime year=\"2024\" month=\"5\" day=\"1\" hour=\"12\" minute=\"0\" second=\"0\" millis=\"1714564800000\" timeZone=\"US/Michigan\">" +
      "<zone id=\"US/Michigan\" utcOffset=\"-18000000\"><dst savings=\"3600000\">" +
      "<start time=\"7200000\" month=\"2\" week=\"1\" weekday=\"0\"/></dst></zone></currentTime>"));
    // setup runs before verifyXml, and cleanup runs once the expected failure has been caught.
    TimeServletTest test = new TimeServletTest();
    test.setup();
    try
    {
      test.verifyXml();
      fail("a dst without its end element passed");
    }
    catch (NiagaraDaemonTestException e)
    {
      // The failure must come from the missing end element and not from some other check.
      assertEquals("Missing end element in the xml zone response", e.getMessage());
    }
    test.cleanup();
  }
}
