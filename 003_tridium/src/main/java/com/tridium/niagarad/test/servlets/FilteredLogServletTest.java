/*
 * Exercises the daemon's /logfilter servlet. setup fetches /logfilter/get and parses the filter
 * list; verifyXml checks that list and remembers the niagarad filter's value. verifyChanges sets
 * that filter to 2 and reads it back, then restores the remembered value and reads it back again.
 * verifyStatus expects /logfilter/status to succeed, and verifySave expects a GET on
 * /logfilter/save to be refused with 405. All checks share one connection field, which test()
 * closes between steps, and verifyChanges depends on verifyXml having recorded the original value
 * first.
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

public class FilteredLogServletTest extends NiagaraDaemonTest
{

    public void setup()
        throws Exception
    {
        NiagaraDaemonClientSession cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/logfilter/get");
        connection = cs.connect();
        // Parsed here so verifyXml can examine the reply, while verifySc checks the status of this
        // same connection.
        xmlResponse = XParser.make(connection.getInputStream()).parse();
    }

    public void cleanup()
        throws Exception
    {
        connection.close();
    }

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

    /**
     * Requires a filters root and, for each filter child, a name and an integer value. geti
     * returns -1 when no value can be read, so -1 marks a failed read, and a served value of -1
     * would also fail. The niagarad entry, matched ignoring case, is saved in
     * originalNiagaradValue for verifyChanges to restore.
     */
    public void verifyXml()
    {
        verify(xmlResponse.name().equals("filters"),                                     // assertion
            "Top level xml element name != \"filters\""); // error message if not true

        XElem[] filterData = xmlResponse.elems("filter");
        String dataName;
        int dataValue;
        for (int i = 0; i < filterData.length; i++)
        {
            dataName = filterData[i].get("name", null);
            dataValue = filterData[i].geti("value", -1);
            verify(dataName != null);
            verify(dataValue != -1);
            if (dataName.equalsIgnoreCase("niagarad"))
                originalNiagaradValue = dataValue;
        }
    }

    /**
     * Example: if the saved niagarad value is 4, the method sends niagarad=2&save=true and expects
     * the next get to report 2. It then sends niagarad=4&save=true and expects 4 again. If no
     * niagarad filter was found, originalNiagaradValue is still -1, and that value is sent in the
     * restore request.
     */
    public void verifyChanges()
    {
        // 1. verify logfilter/set
        // 2. verify logfilter/get gets the value just set
        // 3. verify logfilter/get gets the value just reset

        // first set a filter value
        NiagaraDaemonClientSession cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/logfilter/set?niagarad=2&save=true");
        try
        {
            connection = cs.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // now verify that the servlet tells us it was set
        cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/logfilter/get");

        try
        {
            connection = cs.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch (Exception e)
        {
            verify(false);
            // The return skips the loop below, which would otherwise read xmlResponse while it
            // still holds the earlier get reply.
            return;
        }

        // verify that the one we set earlier was actually set
        XElem[] filterData = xmlResponse.elems("filter");
        String dataName;
        int dataValue;
        for (int i = 0; i < filterData.length; i++)
        {
            dataName = filterData[i].get("name", null);
            dataValue = filterData[i].geti("value", -1);
            // Only the niagarad entry is compared; if the reply has none, the loop finishes
            // without checking anything.
            if (dataName.equalsIgnoreCase("niagarad"))
                verify(dataValue == 2);
        }
        connection.close();

        // now try and set the filter value to original
        cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        // Sends the value recorded by verifyXml, with save=true, so the filter is put back to what
        // it was before the change above.
        cs.setURI("/logfilter/set?niagarad=" + originalNiagaradValue + "&save=true");
        try
        {
            connection = cs.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // now verify that the servlet tells us it was set
        cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/logfilter/get");

        try
        {
            connection = cs.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch (Exception e)
        {
            verify(false);
            return;
        }

        // verify that the original value was restored
        filterData = xmlResponse.elems("filter");
        for (int i = 0; i < filterData.length; i++)
        {
            dataName = filterData[i].get("name", null);
            dataValue = filterData[i].geti("value", -1);
            if (dataName.equalsIgnoreCase("niagarad"))
                verify(dataValue == originalNiagaradValue);
        }
    }

    public void verifyStatus()
    {
        NiagaraDaemonClientSession cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/logfilter/status");
        try
        {
            connection = cs.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    public void verifySave()
    {
        // a GET on logfilter/save is expected to yield a 405 status code
        NiagaraDaemonClientSession cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/logfilter/save");
        try
        {
            connection = cs.connect();
            // checkStatus signals any status other than 405 with an exception, so verify(true) is
            // reached only on a 405 reply.
            connection.checkStatus(405);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * verifySc and verifyXml both read the connection and reply from setup, so they run before
     * anything replaces connection. verifyChanges comes last because it changes the daemon's
     * niagarad filter and then puts it back.
     */
    public void test()
        throws NiagaraDaemonTestException
    {
        verifySc();
        verifyXml();
        connection.close();

        verifyStatus();
        connection.close();

        verifySave();
        connection.close();

        verifyChanges();
    }

    private HttpConnection connection;
    private XElem xmlResponse;
    /**
     * Stays -1 until verifyXml finds a niagarad filter; verifyChanges uses it as the value to
     * restore.
     */
    private int originalNiagaradValue = -1;
}
