/*
 * Checks the daemon-output endpoint: setup sends a GET with follow and updatesonly both set to
 * false and keeps the connection in a field, test() checks that the status is OK and that the body
 * is non-empty, and cleanup closes the connection. Both checks read that one connection, and
 * verifySc runs before verifyOutput drains the stream.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;

import java.io.BufferedInputStream;
import java.io.IOException;

public class GetDaemonOutputServletTest
  extends NiagaraDaemonTest
{

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private HttpConnection connection;
  
/////////////////////////////////////////////////////////////////
// Test Interface
/////////////////////////////////////////////////////////////////

  public void setup() throws Exception
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/getdaemonoutput?follow=false&updatesonly=false");
    connection = s.connect();
  }

  public void cleanup() throws Exception
  {
    connection.close();
  }
  
  public void verifySc()
  {
    try
    {
      // checkOk throws HttpException on a non-OK status, so the failure is recorded by a verify
      // call instead of leaving the method.
      connection.checkOk();
      verify(true);
    }
    catch(HttpException e)
    {
      verify(false);
    }
  }
  
  public void verifyOutput()
  {
    ByteBuffer bb = new ByteBuffer();
    
    try
    {
      // Grab input stream
      BufferedInputStream in = new BufferedInputStream(
        connection.getInputStream());

      // Read everything into a ByteBuffer
      byte[] b = new byte[1024];
      int n;
      // Reads into a 1024-byte buffer until read returns -1 and writes only the n bytes each pass
      // returned, so this blocks until the server ends the response.
      while((n = in.read(b)) != -1)
      { bb.getOutputStream().write(b, 0, n); } 
      in.close();
      
      // Verify we got something back
      verify(new String(bb.getBytes()).length()!=0);
    }
    catch(IOException e) { verify(false); }
  }
  
  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
    verifyOutput();
  }

}
