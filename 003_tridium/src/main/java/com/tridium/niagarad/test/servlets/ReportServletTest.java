/*
 * Exercises the /report endpoint and its link to /requeststate. setup() sends a GET with
 * station=demo and parses the reply as XML, which verifySc() and verifyXml() then check.
 * verifyFailure() sends three malformed requests and expects status 400. verifyUpdateRequest()
 * stores a state through /report and reads it back through /requeststate. Every method reuses the
 * connection and xmlResponse fields, so test() closes the old connection before the next method
 * replaces it.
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
 * ReportServlet unit tests.
 *
 */
public class ReportServletTest extends NiagaraDaemonTest
{
    /**
     * Each request in this class reassigns this field, and the connection it holds last is the one
     * cleanup() closes.
     */
    private HttpConnection connection;
    /**
     * verifyXml() relies on this still holding the reply parsed in setup().
     */
    private XElem xmlResponse;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/report?station=demo");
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
        // check xml root has name "success"
        verify(xmlResponse.name().equals("success"));
        // check statusCode attribute value
        int statusCode = xmlResponse.geti("statusCode", -1);
        // If the attribute is missing, geti gives the -1 default and the message reads Invalid
        // statusCode value (-1).
        verify(statusCode == 200,
               "Invalid statusCode value ("+statusCode+")");
    }

    /** Test failure cases. */
    public void verifyFailure()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/report");
        try
        {
            // requestId must be specified
            connection = session.connect();
            // This first case checks only the status and leaves the body unparsed.
            connection.checkStatus(400);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        
        session.setURI("/report?request");
        try
        {
            // requestId must be specified
            connection = session.connect();
            // The body is parsed before the status check, so an error body that is not XML ends in
            // the catch and fails the case even when the status is 400.
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkStatus(400);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        
        // A requestId with no state parameter is expected to be rejected with 400 as well. The
        // connection from this case is still open when the method returns, and test() closes it.
        session.setURI("/report?requestId=baja:StationSaveJob@foobar");
        try
        {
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
     * Exercise updateRequest.
     *  - set state on a request, then check it using /requeststate. 
     **/
    public void verifyUpdateRequest()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        // This exact state string is what the read-back below and
        // RequestStateServletTest.verifyXml() compare against.
        session.setURI("/report?requestId=baja:StationSaveJob@foobar" +
                           "&state=success@123456789");
        try
        {
            connection = session.connect();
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
        session.setURI("/requeststate?requestId=baja:StationSaveJob@foobar");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch (Exception e)
        {
            verify(false);
            return;
        }
        verify(xmlResponse.name().equals("request"));
        String id = xmlResponse.get("id", null);
        String state = xmlResponse.get("state", null);
        // A missing attribute has already failed here. The null guards below only keep
        // equalsIgnoreCase from throwing.
        verify(id != null);
        verify(state != null);
        // these should succeed 
        if (id != null)
        {
            verify(id.equalsIgnoreCase("baja:StationSaveJob@foobar"));
        }
        if (state != null)
        {
            verify(state.equalsIgnoreCase("success@123456789"));
        }
    }
    
    /** Main test method. */
    public void test() throws NiagaraDaemonTestException
    {
        verifySc();
        verifyXml();
        // Releases the setup() connection before verifyFailure() overwrites the field.
        connection.close();
        verifyFailure();
        // Closes the connection left open by the last case of verifyFailure().
        connection.close();
        verifyUpdateRequest();
    }
}
