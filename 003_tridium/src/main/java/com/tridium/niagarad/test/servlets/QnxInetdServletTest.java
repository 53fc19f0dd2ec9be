/*
 * Tests a servlet that reports two integers, fp and tp, as attributes of an inetd element and
 * changes them when called with update=true. setup fetches and parses the current settings, and
 * verifyXml records them as the originals. verifySet writes new values, reads them back and then
 * restores the originals, and verifyError sends non-numeric values and expects 400. verifyXml has
 * to run before verifySet, because the update URIs are built from the recorded originals.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XException;
import com.tridium.niagarad.xml.XParser;

public class QnxInetdServletTest
  extends NiagaraDaemonTest
{

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private HttpConnection connection;
  private XElem xmlResponse = null;
  /**
   * These values are filled in by verifyXml and stay 0 if it fails to read them. verifySet writes
   * them back at the end.
   */
  private int originalFp = 0;
  private int originalTp = 0;
  
/////////////////////////////////////////////////////////////////
// Test Interface
/////////////////////////////////////////////////////////////////

  public void setup() throws Exception
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/qnxinetd");
    connection = s.connect();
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
    catch(HttpException e)
    {
      verify(false);
    }
  }
  
  public void verifyXml()
  {
    // Validate format
    verify(xmlResponse.name().equals("inetd"));
    try
    {
      // geti with no default throws XException on failure, and the catch below records that as a
      // failed check.
      originalFp = xmlResponse.geti("fp");
      originalTp = xmlResponse.geti("tp");
    }
    catch(XException e)
    {
      verify(false);
    }
  }


  public void verifySet()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    // Writes each original plus 10. For example, fp 5 and tp 7 become fp=15&tp=17, so reading back
    // 15 and 17 shows the update took effect.
    s.setURI("/qnxinetd?update=true&fp=" + (originalFp+10) + "&tp=" +
      (originalTp+10));
    
    // Update
    try
    {
      connection = s.connect();
      connection.checkOk();
      verify(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    connection.close();
    
    s.setMethod("GET");
    s.setURI("/qnxinetd");
      
    // gets
    try
    {
      connection = s.connect();
      connection.checkOk();
      // Unlike setup, this checks the status before parsing, so an error status fails before the
      // body is read.
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    verify(xmlResponse.name().equals("inetd"));

    // Verify updates
    try
    {
      verify(xmlResponse.geti("fp") == originalFp+10);
      verify(xmlResponse.geti("tp") == originalTp+10);
    }
    catch(XException e)
    {
      verify(false);
    }
    connection.close();
    
    s.setMethod("GET");
    // The second round sets both values to -1, and the read-back below expects exactly -1 for
    // each.
    s.setURI("/qnxinetd?update=true&fp=-1&tp=-1");
    
    // Update to -1
    try
    {
      connection = s.connect();
      connection.checkOk();
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    connection.close();
    
    s.setMethod("GET");
    s.setURI("/qnxinetd");
      
    // gets
    try
    {
      connection = s.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    verify(xmlResponse.name().equals("inetd"));
    // Verify updates
    try
    {
      verify(xmlResponse.geti("fp") == -1);
      verify(xmlResponse.geti("tp") == -1);
    }
    catch(XException e)
    {
      verify(false);
    }
    connection.close();
    
    s.setMethod("GET");
    // The last round writes back the values recorded by verifyXml, so the daemon ends with the
    // settings it had at the start.
    s.setURI("/qnxinetd?update=true&fp=" + originalFp + "&tp=" + originalTp);
    
    // Update to previous values
    try
    {
      connection = s.connect();
      connection.checkOk();
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    connection.close();
   
    s.setMethod("GET");
    s.setURI("/qnxinetd");
      
    // gets
    try
    {
      connection = s.connect();
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    verify(xmlResponse.name().equals("inetd"));
    // Verify updates
    try
    {
      verify(xmlResponse.geti("fp") == originalFp);
      verify(xmlResponse.geti("tp") == originalTp);
    }
    catch(XException e)
    {
      verify(false);
    }
    connection.close();
  }
  
  public void verifyError()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    // Non-numeric fp and tp values must be rejected with status 400.
    s.setURI("/qnxinetd?update=true&fp=asdfsdfsdf&tp=sadfasdfasfdasd");
    
    // test
    try
    {
      connection = s.connect();
      connection.checkStatus(400);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
  }

  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
    // verifyXml only reads the document setup already parsed, so closing the connection before it
    // loses nothing. Each later step replaces the connection field after the old one is closed.
    connection.close();
    verifyXml();
    connection.close();
    verifySet();
    connection.close();
    verifyError();
  }

}
