/*
 * Checks that a GET to the daemon's /cleardaemonoutput endpoint answers with an OK status. setup
 * opens the connection, test checks its status, and cleanup closes it, so setup must run before
 * the other two.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;

public class ClearDaemonOutputServletTest extends NiagaraDaemonTest
{
  private HttpConnection connection;

  public void setup() throws Exception
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    session.setURI("/cleardaemonoutput");
    connection = session.connect();
  }

  public void cleanup() throws Exception
  {
    connection.close();
  }

  public void verifySc()
  {
    try
    {
      // checkOk reports a non-OK status by throwing HttpException, which the catch turns into a
      // failed verify.
      connection.checkOk();
      verify(true);
    }
    catch (HttpException e)
    {
      verify(false);
    }
  }

  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
  }
}
