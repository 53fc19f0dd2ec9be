/*
 * Sends a GET to /qnx through the shared daemon session and checks that the reply reports success.
 * setup() opens the single connection, test() checks it through verifySc(), and cleanup() closes
 * it, so the calls must come in that order.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;

/**
 * QnxServlet unit tests.
 *
 */
public class QnxServletTest extends NiagaraDaemonTest
{
    /**
     * Set in setup(), read by verifySc() and released in cleanup().
     */
    private HttpConnection connection;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/qnx");
        connection = session.connect();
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
            // An HttpException from checkOk() becomes verify(false), so the failure is recorded
            // instead of propagating out of test().
            connection.checkOk();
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
