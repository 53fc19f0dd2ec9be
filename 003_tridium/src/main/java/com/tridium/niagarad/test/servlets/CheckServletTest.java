/*
 * Exercises the daemon's /check endpoint over HTTP. setup issues a GET and parses the body as XML.
 * test then checks for an OK status, a success root element with statusCode 200, and a 404 for an
 * unknown path.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

public class CheckServletTest extends NiagaraDaemonTest
{
  private HttpConnection connection;
  private XElem xmlResponse;

  public void setup() throws Exception
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    session.setURI("/check");
    connection = session.connect();

    // The body is parsed once here, so verifyXml works on the parsed tree rather than the stream.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
  }

  public void cleanup() throws Exception
  {
    connection.close();
  }

  public void verifySc()
  {
    try
    {
      connection.checkOk();
    }
    catch (HttpException e)
    {
      verify(false);
    }
  }

  public void verifyXml()
  {
    verify(xmlResponse.name().equals("success"));
    // A missing statusCode attribute yields -1, which fails the check below and shows as "(-1)".
    int statusCode = xmlResponse.geti("statusCode", -1);
    verify(statusCode == 200, "Invalid statusCode value (" + statusCode + ")");
  }

  public void verifyNotFound()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    session.setURI("/foobiebarbletch");
    try
    {
      // Overwrites the field, so cleanup closes this second connection rather than the /check one.
      connection = session.connect();
      connection.checkStatus(404);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
    verifyXml();
    // Closes the /check connection before verifyNotFound replaces the field; cleanup only closes
    // whatever the field holds last.
    connection.close();
    verifyNotFound();
  }
}
