/*
 * Sends a GET to /osupdate through the shared daemon session and checks that the reply carries
 * HTTP status 500. setup() opens the one connection, test() checks its status through verifySc(),
 * and cleanup() closes it, so setup() has to run first.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;

/**
 * QnxOsUpdateServlet unit tests.
 *
 */
public class QnxOsUpdateServletTest extends NiagaraDaemonTest
{
    /**
     * Opened by setup() and closed by cleanup(); verifySc() only reads its status.
     */
    private HttpConnection connection;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/osupdate");
        connection = session.connect();
    }

    /** Test fixture cleanup method. */
    public void cleanup() throws Exception
    {
        connection.close();
    }

    /** Verify error status code. */
    public void verifySc()
    {
        try
        {
            // An HttpException from the status check is caught and recorded as verify(false), so
            // test() sees a failed check rather than an exception.
            connection.checkStatus(500);
        }
        catch (HttpException e)
        {
            verify(false);
        }
    }
    
    /** Main test method. */
    public void test() throws NiagaraDaemonTestException
    {
        verifySc();
    }
}
