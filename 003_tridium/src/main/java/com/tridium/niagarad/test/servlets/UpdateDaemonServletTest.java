/*
 * Drives the daemon's /updatedaemon endpoint. setup() issues a plain GET and parses the reply.
 * test() checks that the reply is a success element with statusCode 200, then sends one request
 * per query option and requires HTTP 200 for each. Every request method overwrites the shared
 * connection field, so test() closes it between calls and the last connection is left for
 * cleanup().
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

/**
 * Test of the niagarad update daemon servlet
 */
public class UpdateDaemonServletTest
  extends NiagaraDaemonTest
{

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private HttpConnection connection;
  /**
   * Parsed reply to the plain GET. Replies to the later option requests are not parsed.
   */
  private XElem          xmlResponse;

//////////////////////////////////////////////////////////////////////////
// Setup
//////////////////////////////////////////////////////////////////////////

  /**
   * Perform the setup and load the response
   */
  @Override
  public void setup()
    throws Exception
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/updatedaemon");
    connection = session.connect();
    // Parsing here consumes the body, so verifyXml works only from this tree.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
  }

  @Override
  public void cleanup()
    throws Exception
  {
    connection.close();
  }

//////////////////////////////////////////////////////////////////////////
// Test methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Verify the basic request result
   */
  public void verifySc()
  {
    try
    {
      // A non-OK status arrives as an HttpException and becomes a failed verify.
      connection.checkOk();
    }
    catch (HttpException e)
    {
      verify(false);
    }
  }

  /**
   * Verify the XML response
   */
  public void verifyXml()
  {
    verify(xmlResponse.name().equals("success"));
    // A missing statusCode yields -1 and fails with that value in the message, such as "Invalid
    // statusCode value (-1)".
    int statusCode = xmlResponse.geti("statusCode", -1);
    verify(statusCode == 200, "Invalid statusCode value (" + statusCode + ")");
  }

  /**
   * Verify a good reload tz request
   */
  public void verifyReloadTz()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/updatedaemon?reloadTz=true");
    try
    {
      connection = session.connect();
      // The handler catches any Exception, including one thrown by connect(), not only a status
      // mismatch. Each such exception is recorded through verify(false).
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Verify a good reload software request
   */
  public void verifyReloadSoftware()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/updatedaemon?refreshSoftware=true");
    try
    {
      connection = session.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Verify a good reload license request
   */
  public void verifyReloadLicense()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/updatedaemon?reloadLicenses=true");
    try
    {
      connection = session.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Verify a good failure reboot request
   */
  public void verifyFailureReboot()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    // Both values are sent as given, and only the 200 status is checked, not any effect they have.
    session.setURI("/updatedaemon?failureRebootLimit=3&failureRebootLimitPeriod=60000");
    try
    {
      connection = session.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Verify a good install flag request
   */
  public void verifyInstallFlag()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/updatedaemon?installFlag=doc");
    try
    {
      connection = session.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Verify a good allow station restart request
   */
  public void verifyAllowStationRestart()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/updatedaemon?allowStationRestart=true");
    try
    {
      connection = session.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Verify a good port request
   */
  public void verifyPort()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    // The port option takes its value from the runner's _PORT constant.
    session.setURI("/updatedaemon?port=" + NiagaraDaemonServletTestRunner._PORT);
    try
    {
      connection = session.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Invoke all test methods
   */
  public void test()
    throws NiagaraDaemonTestException
  {
    verifySc();
    verifyXml();
    // Each verify method overwrites connection, so the previous connection is closed before the
    // next call. The one opened by verifyReloadSoftware is left for cleanup().
    connection.close();
    verifyReloadTz();
    connection.close();
    verifyReloadLicense();
    connection.close();
    verifyFailureReboot();
    connection.close();
    verifyInstallFlag();
    connection.close();
    verifyAllowStationRestart();
    connection.close();
    verifyPort();
    connection.close();
    verifyReloadSoftware();
  }

}
