/*
 * Tests the servlet that serves files from inside module jars, addressed by path under /jars.
 * setup opens a GET for META-INF/module.xml inside baja.jar. test() checks that status, then
 * verifyFailure sends bad paths and expects 400 or 404, then verifyTransfer fetches the entry
 * again and copies it to a temp file. Every request reuses the single connection field, so test()
 * closes it between steps before the next method reassigns it.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JarServletTest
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
    s.setURI("/jars/niagara/modules/baja.jar/META-INF/module.xml");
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
      connection.checkOk();
      verify(true);
    }
    catch(HttpException e)
    {
      verify(false);
    }
  }
  
  /**
   * Uses one session and changes only the URI between requests, and each case replaces the
   * connection field. Expected codes are 400 for a bare /jars, an unknown directory, or a
   * directory with no jar name, and 404 for a missing jar or a missing entry inside an existing
   * jar. The last connection stays open here, and test() closes it.
   */
  public void verifyFailure()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/jars");
    
    // Test a request without a path
    try
    {
      connection = s.connect();
      connection.checkStatus(400);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    connection.close();

    // Test a nonexistent directory
    s.setURI("/jars/foobar");
    try
    {
      connection = s.connect();
      connection.checkStatus(400);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    connection.close();

    // Test a malformed request
    s.setURI("/jars/niagara/modules");
    try
    {
      connection = s.connect();
      connection.checkStatus(400);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    connection.close();
    
    // Test a nonexistent file
    s.setURI("/jars/niagara/modules/foobar.jar");
    try
    {
      connection = s.connect();
      connection.checkStatus(404);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
    connection.close();
    
    // Test a failure in the jar
    s.setURI("/jars/niagara/modules/baja.jar/META-INF/module.foo");
    try
    {
      connection = s.connect();
      connection.checkStatus(404);
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
  }
  
  public void verifyTransfer()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/jars/niagara/modules/baja.jar/META-INF/module.xml");
    
    // Connect
    try
    {
      connection = s.connect();
      connection.checkOk();
      verify(true);
    }
    catch(HttpException e)
    {
      verify(false);
      // Returns early so the method never tries to read the body of a request that did not
      // succeed.
      return;
    }
    
    // Write out the result to a temp file
    try
    {
      File temp = File.createTempFile("test", "");
      BufferedInputStream in = new BufferedInputStream(
        connection.getInputStream());
      FileOutputStream out = new FileOutputStream(temp);
      try
      {
        FileUtil.pipe(in, out);
        in.close();
      }
      finally
      {
        out.close();
        // The temp file is deleted even when the copy succeeds. The check only proves that the
        // whole body could be piped without an IOException, not what the body contains.
        temp.delete();
      }
      
      verify(true);
    }
    catch(IOException e) 
    { verify(false, "Failed to transfer file to local temp directory"); }
  } 
  
  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
    // Each step reassigns the connection field, so the old connection is closed first. The one
    // left by verifyTransfer stays in the field for cleanup to close.
    connection.close();
    verifyFailure();
    connection.close();
    verifyTransfer();
  }

}
