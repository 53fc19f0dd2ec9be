/*
 * Checks that a GET on the daemon's root URI "/" succeeds: setup opens the connection, verifySc
 * passes only if checkOk accepts its status, and cleanup closes it.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;

/*
 * Tests for the DefaultServlet
 */
public class DefaultServletTest extends NiagaraDaemonTest
{

    public void setup()
        throws Exception
    {
        NiagaraDaemonClientSession cs = NiagaraDaemonServletTestRunner.getSession();
        cs.setMethod("GET");
        cs.setURI("/");
        connection = cs.connect();
    }

    public void cleanup()
        throws Exception
    {
        connection.close();
    }

    /**
     * checkOk reports an unaccepted status as an HttpException, which is turned into a failed
     * verify.
     */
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

    public void test()
        throws NiagaraDaemonTestException
    {
        verifySc();
    }

    /**
     * Opened by setup and read by verifySc, so setup must run before test.
     */
    private HttpConnection connection;
}
