/*
 * Checks the /servlets listing, whose reply is a servlets element with one servlet child per
 * entry. setup() fetches and parses it, and verifySc() and verifyXml() check the status and each
 * entry's name and state. getSupportedServlets() sends its own request and returns the listed
 * names.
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

import java.util.ArrayList;

/**
 * ServletServlet unit tests.
 *
 */
public class ServletServletTest extends NiagaraDaemonTest
{
    /**
     * setup() and cleanup() use this field, and getSupportedServlets() overwrites it with a new
     * connection.
     */
    private HttpConnection connection;
    private XElem xmlResponse;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/servlets");
        connection = session.connect();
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
        verify(xmlResponse.name().equals("servlets"));
        // An empty listing gives no elements, so the loop never runs and verifyXml() passes on the
        // root name alone.
        XElem[] elems = xmlResponse.elems("servlet");
        for (int i=0; i<elems.length; i++)
        {
            String name = elems[i].get("name", null);
            String state = elems[i].get("state", null);
            verify(name != null);
            verify(state != null);
            // The state must be running, idle or stopping, in any letter case.
            verify(state.equalsIgnoreCase("running") || 
                   state.equalsIgnoreCase("idle") ||
                   state.equalsIgnoreCase("running") || 
                   state.equalsIgnoreCase("stopping"));
        }
    }
    
    /** Main test method. */
    public void test() throws NiagaraDaemonTestException
    {
        verifySc();
        verifyXml();
    }

    /** Query /servlets and return the names of the listed servlets. */
    public String[] getSupportedServlets()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/servlets");
        try
        {
            // This replaces the connection field, so the connection opened here is the one a later
            // cleanup() closes.
            connection = session.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch (Exception e)
        {
            // A failure to connect or parse gives an empty array rather than an exception.
            return new String[0];
        }
        ArrayList list = new ArrayList();
        XElem[] elems = xmlResponse.elems("servlet");
        for (int i=0; i<elems.length; i++)
        {
            // A servlet element with no name attribute adds an empty string, so the array length
            // equals the number of servlet elements.
            list.add( elems[i].get("name", ""));
        }
        return (String[])list.toArray(new String[0]);
    }
}
