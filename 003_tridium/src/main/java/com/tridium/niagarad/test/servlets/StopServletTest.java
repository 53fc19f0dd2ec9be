/*
 * Requests /stopdaemon once in setup(), parses the XML reply, and checks that it reports success:
 * an OK status, a success root element and a statusCode attribute of 200. verifySc() and
 * verifyXml() both check that single reply, so setup() has to run first.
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
 * StopServlet unit tests.
 *
 */
public class StopServletTest extends NiagaraDaemonTest
{
    private HttpConnection connection;
    private XElem xmlResponse;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/stopdaemon");
        connection = session.connect();
        // The body is parsed before any status check, so a reply that is not XML makes setup()
        // throw.
        xmlResponse = XParser.make(connection.getInputStream()).parse();
    }

    /** Test fixture cleanup method. */
    public void cleanup() throws Exception
    {
        connection.close();
    }

    /** Verify success status code. */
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

    /** Verify XML response. */
    public void verifyXml()
    {
        // check xml root has name "success"
        verify(xmlResponse.name().equals("success"));
        // check statusCode attribute value
        int statusCode = xmlResponse.geti("statusCode", -1);
        // If the attribute is absent, geti gives the -1 default and the message reads Invalid
        // statusCode value (-1).
        verify(statusCode == 200,
               "Invalid statusCode value ("+statusCode+")");
    }
    
    /** Main test method. */
    public void test() throws NiagaraDaemonTestException
    {
        verifySc();
        verifyXml();
    }
}
