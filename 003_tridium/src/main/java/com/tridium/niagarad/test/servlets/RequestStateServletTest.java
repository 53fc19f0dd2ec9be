/*
 * Exercises the /requeststate endpoint for the id baja:StationSaveJob@foobar. setup() fetches that
 * id's state as XML, and verifyXml() checks the reply. verifyFailure() sends three requests with
 * no usable requestId and expects 400. verifyDelete() deletes the entry and then checks that a
 * later query still answers. The connection and xmlResponse fields are shared and reassigned, so
 * test() closes the current connection between steps.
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
 * RequestStateServlet unit tests.
 *
 */
public class RequestStateServletTest extends NiagaraDaemonTest
{
    /**
     * Holds the latest connection, and the one left open after verifyDelete() is the one cleanup()
     * closes.
     */
    private HttpConnection connection;
    private XElem xmlResponse;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/requeststate?requestId=baja:StationSaveJob@foobar");
        connection = session.connect();
        // The body is parsed before the status check, so a reply that is not XML makes setup()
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
            verify(true);
        }
        catch (HttpException e)
        {
            verify(false);
        }
    }

    /** Verify XML response. */
    public void verifyXml()
    {
        verify(xmlResponse.name().equals("request"));
        String id = xmlResponse.get("id", null);
        String state = xmlResponse.get("state", null);
        verify(id != null);
        // A missing attribute has already failed here. The null guards below only keep
        // equalsIgnoreCase from throwing.
        verify(state != null);
        // these should succeed 
        if (id != null)
        {
            verify(id.equalsIgnoreCase("baja:StationSaveJob@foobar"));
        }
        if (state != null)
        {
            // Both values pass, so the check holds whether or not
            // ReportServletTest.verifyUpdateRequest() stored success@123456789 beforehand.
            verify(state.equalsIgnoreCase("unknown") ||
                   state.equalsIgnoreCase("success@123456789"));
        }
    }

    /** Test failure cases. */
    public void verifyFailure()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/requeststate?request");
        try
        {
            // requestId must be specified
            connection = session.connect();
            // Each case parses the body first, so an error reply that is not XML fails through the
            // catch even when the status is 400.
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkStatus(400);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        
        // This query string holds only empty names and values, so no requestId can be read from
        // it.
        session.setURI("/requeststate?request=&=&=&&&&===&");
        try
        {
            // requestId must be specified
            connection = session.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkStatus(400);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        
        // The connection from this last case stays open, and test() closes it after the method
        // returns.
        session.setURI("/requeststate");
        try
        {
            // requestId must be specified
            connection = session.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkStatus(400);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * Exercise request deletion.
     *  - delete a request, then query it again using /requeststate. 
     **/
    public void verifyDelete()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        // With delete=true the reply must still parse as XML and carry status 200.
        session.setURI("/requeststate?requestId=baja:StationSaveJob@foobar&delete=true");
        try
        {
            connection = session.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkStatus(200);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
            return; // skip next part of test
        }
        connection.close();
        
        // check state by querying /requeststate
        session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        // The state after deletion is not compared, so this passes whatever state the daemon
        // reports for the id.
        session.setURI("/requeststate?requestId=baja:StationSaveJob@foobar");
        try
        {
            connection = session.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkOk();
            verify(true);   // just verify we get a response
        }
        catch (Exception e)
        {
            verify(false);
        }
    }
    
    /** Main test method. */
    public void test() throws NiagaraDaemonTestException
    {
        verifySc();
        verifyXml();
        // Releases the setup() connection before verifyFailure() replaces the field.
        connection.close();
        verifyFailure();
        connection.close();
        verifyDelete();
    }
}
