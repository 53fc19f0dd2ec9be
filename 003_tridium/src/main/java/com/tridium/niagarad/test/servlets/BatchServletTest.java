/*
 * Tests the daemon's /batch resource. A GET to /batch must be refused with 400. A POST lists paths
 * in its body, one per CRLF-terminated line, ended by an empty line; it must get 200 and a batch
 * element. In the cases checked, that element holds a child per path in request order: the
 * resource's own element on success, or an error element with code 404. Each case opens a new
 * connection through a session from the runner and stores it in the connection field.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.ByteArrayInputStream;

public class BatchServletTest extends NiagaraDaemonTest {

  public void setup ()
    throws Exception {
    // setup issues the GET and parses whatever body comes back; verifySc then requires that answer
    // to be 400.
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
    session.setMethod ("GET");
    session.setURI ("/batch");
    connection = session.connect ();
    xmlResponse = XParser.make (connection.getInputStream ()).parse ();
  }

  public void cleanup ()
          throws Exception {
    connection.close ();
  }

  /**
   * checkStatus(400) throws HttpException for any other status, and that is recorded as a failed
   * verification.
   */
  public void verifySc () {
    try {
      connection.checkStatus (400);
    } catch (HttpException e) {
      verify (false);
    }
  }

  public void verifyError () {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
    session.setMethod ("POST");
    session.setURI ("/batch");

    // try a single file that doesn't exist
    try {
      // The payload ends with an empty line after the last path. The size passed to connect is the
      // byte array's length, so the declared size and the bytes in the stream agree.
      ByteBuffer bb = new ByteBuffer ();
      bb.writeBytes ("/niagara/lib/system.properties\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      // Closing a ByteArrayInputStream has no effect, so this close after connect does not cut off
      // the payload.
      bis.close ();
      // The batch request itself must succeed with 200 even though the listed path fails; the 404
      // is carried inside the XML instead.
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem error = xmlResponse.elem ("error");
      verify (error != null);
      int code = error.geti ("code");
      verify (code == 404);
    }
    catch (Exception e) {
      verify (false);
    }
    connection.close ();

    // try a path that doesn't exist
    try {
      ByteBuffer bb = new ByteBuffer ();
      // A path the daemon does not serve gives the same 404 error element.
      bb.writeBytes ("/foobar\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem error = xmlResponse.elem ("error");
      verify (error != null);
      int code = error.geti ("code");
      verify (code == 404);
    }
    catch (Exception e) {
      verify (false);
    }
    connection.close ();
    // try two files that do not exist
    try {
      ByteBuffer bb = new ByteBuffer ();
      // Two CRLF-terminated paths must give exactly two error elements, each with code 404.
      bb.writeBytes ("/niagara/lib/system.properties\r\n/jars/niagara/modules/baja.jar/META-INF/module.xml\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem[] errors = xmlResponse.elems ("error");
      verify (errors != null);
      verify (errors.length == 2);
      for (int i = 0; i < errors.length; i++) {
        int code = errors[i].geti ("code");
        verify (code == 404);
      }
    }
    catch (Exception e) {
      verify (false);
    }
    connection.close ();

    // try two files on one request line
    try {
      // This last case is not closed inside the method. cleanup closes whatever connection the
      // field then holds.
      ByteBuffer bb = new ByteBuffer ();
      // Here the two paths are separated by a bare CR, not CRLF. The check only needs an error
      // element with 404 to exist; it does not count the elements.
      bb.writeBytes ("/niagara/lib/system.properties\r/jars/niagara/modules/baja.jar/META-INF/module.xml\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem error = xmlResponse.elem ("error");
      verify (error != null);
      int code = error.geti ("code");
      verify (code == 404);
    }
    catch (Exception e) {
      verify (false);
    }

  }

  public void verifySuccess () {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
    session.setMethod ("POST");
    session.setURI ("/batch");

    // try a single request that exists
    try {
      ByteBuffer bb = new ByteBuffer ();
      // A single /tcpip line must produce a tcpIpSettings element inside batch.
      bb.writeBytes ("/tcpip\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem tcpIp = xmlResponse.elem ("tcpIpSettings");
      verify (tcpIp != null);
    }
    catch (Exception e) {
      verify (false);
    }
    connection.close ();

    // try a single command
    try {
      ByteBuffer bb = new ByteBuffer ();
      // A command path must give a success element whose statusCode attribute is 200. In this case
      // the stack trace is printed before the failure is recorded.
      bb.writeBytes ("/cleardaemonoutput\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem success = xmlResponse.elem ("success");
      verify (success != null);
      int statusCode = success.geti ("statusCode");
      verify (statusCode == 200);
    }
    catch (Exception e) {
      e.printStackTrace ();
      verify (false);
    }
    connection.close ();

    // try one success and one failure
    try {
      ByteBuffer bb = new ByteBuffer ();
      // With one served and one unserved path, batch must have exactly two children in line order:
      // tcpIpSettings first, then an error with code 404.
      bb.writeBytes ("/tcpip\r\n/niagara/lib/system.properties\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem[] elems = xmlResponse.elems ();
      verify (elems != null);
      verify (elems.length == 2);
      verify (elems[0].name ().equals ("tcpIpSettings"));
      verify (elems[1].name ().equals ("error"));
      verify (elems[1].geti ("code") == 404);
    }
    catch (Exception e) {
      verify (false);
    }
    connection.close ();

    // try one failure and one success
    try {
      ByteBuffer bb = new ByteBuffer ();
      // With the lines swapped, the check requires the error element first and tcpIpSettings
      // second.
      bb.writeBytes ("/niagara/lib/system.properties\r\n/tcpip\r\n\r\n");
      byte[] b = bb.toByteArray ();
      ByteArrayInputStream bis = new ByteArrayInputStream (b);
      connection = session.connect (b.length, bis);
      bis.close ();
      connection.checkOk ();
      xmlResponse = XParser.make (connection.getInputStream ()).parse ();

      verify (xmlResponse.name ().equals ("batch"));
      XElem[] elems = xmlResponse.elems ();
      verify (elems != null);
      verify (elems.length == 2);
      verify (elems[0].name ().equals ("error"));
      verify (elems[0].geti ("code") == 404);

      verify (elems[1].name ().equals ("tcpIpSettings"));
    }
    catch (Exception e) {
      verify (false);
    }

    connection.close ();

  }

  /**
   * The setup connection is closed after verifySc. The close after verifySuccess acts on the
   * connection that verifySuccess closed at its end, and verifyError's last connection is left for
   * cleanup.
   */
  public void test ()
    throws NiagaraDaemonTestException {
    verifySc ();
    connection.close ();
    verifySuccess ();
    connection.close ();
    verifyError ();
  }

  /**
   * Every request replaces this field, so only the most recent connection can still be closed
   * through it.
   */
  private HttpConnection connection;
  private XElem xmlResponse;

}
