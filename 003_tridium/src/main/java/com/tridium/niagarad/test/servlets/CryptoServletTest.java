package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;

/**
 * CryptoServlet unit tests: run only when the daemon lists the crypto servlet.
 *
 */
public class CryptoServletTest extends NiagaraDaemonTest
{
    private HttpConnection connection;

    /** Test fixture setup method. */
    public void setup() throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/crypto");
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
            connection.checkOk();
            verify(true);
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
        connection.close();
    }
}
