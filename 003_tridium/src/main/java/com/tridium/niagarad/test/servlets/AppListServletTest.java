/*
 * Requests /applist with GET in setup and checks the parsed XML in test. The status must be OK,
 * and the answer must be an apps element whose app children each carry a known type and whose
 * station children carry a fixed set of value elements. setup must run before test, since both
 * checks read the connection and the parsed tree it stores.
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

public class AppListServletTest extends NiagaraDaemonTest {

  public void setup () throws Exception {
    // The session's method and URI are set just before connect, because connect reads them. The
    // body is parsed here, before test checks the status.
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
    session.setMethod ("GET");
    session.setURI ("/applist");
    connection = session.connect ();
    xmlResponse = XParser.make (connection.getInputStream ()).parse ();
  }

  public void cleanup () throws Exception {
    connection.close ();
  }

  /**
   * An HttpException from checkOk is recorded as a failed verification instead of being
   * propagated.
   */
  public void verifySc () {
    try {
      connection.checkOk ();
    } catch (HttpException e) {
      verify (false);
    }
  }

  public void verifyXml () {

    verify (xmlResponse.name ().equals ("apps"));  // Verify that this is the correct xml


    // For each application verify that this is a correct application
    XElem[] apps = xmlResponse.elems ("app");
    for (int i = 0; i < apps.length; i++) {
      String type = apps[i].get ("type", null);
      verify (type != null);

      verify (type.equalsIgnoreCase ("station") ||
        type.equalsIgnoreCase ("r2station") ||
        type.equalsIgnoreCase ("sedona"));

      XElem[] stations = apps[i].elems ("station");


      // For every station, each named child element must exist and have a value attribute. The
      // five flag elements must also hold true or false, in any case.
      for (int j = 0; j < stations.length; j++) {
        XElem elem = stations[j].elem ("displayname");
        verify (elem != null);
        verify (elem.get ("value", null) != null);

        elem = stations[j].elem ("isautostart");
        verify (elem != null);
        String autoValue = elem.get ("value", null);
        verify (autoValue != null);
        verify (autoValue.equalsIgnoreCase ("true") ||
          autoValue.equalsIgnoreCase ("false"));

        elem = stations[j].elem ("isautorestart");
        verify (elem != null);
        autoValue = elem.get ("value", null);
        verify (autoValue != null);
        verify (autoValue.equalsIgnoreCase ("true") ||
          autoValue.equalsIgnoreCase ("false"));

        elem = stations[j].elem ("isdisabled");
        verify (elem != null);
        autoValue = elem.get ("value", null);
        verify (autoValue != null);
        verify (autoValue.equalsIgnoreCase ("true") ||
          autoValue.equalsIgnoreCase ("false"));

        // status is only checked for having a value, not against a fixed set of words.
        elem = stations[j].elem ("status");
        verify (elem != null);
        verify (elem.get ("value", null) != null);

        elem = stations[j].elem ("isacceptingmessages");
        verify (elem != null);
        autoValue = elem.get ("value", null);
        verify (autoValue != null);
        verify (autoValue.equalsIgnoreCase ("true") ||
          autoValue.equalsIgnoreCase ("false"));

        elem = stations[j].elem ("isdirty");
        verify (elem != null);
        autoValue = elem.get ("value", null);
        verify (autoValue != null);
        verify (autoValue.equalsIgnoreCase ("true") ||
          autoValue.equalsIgnoreCase ("false"));


        // the log buffer elements are only checked to exist with a value
        elem = stations[j].elem ("logbuffersize");
        verify (elem != null);
        verify (elem.get ("value", null) != null);

        elem = stations[j].elem ("logbufferfilesize");
        verify (elem != null);
        verify (elem.get ("value", null) != null);

      }
    }
  }

  /**
   * The status check runs before the XML check, and both only record results through verify.
   */
  public void test ()
    throws NiagaraDaemonTestException {
    verifySc ();
    verifyXml ();
  }

  /**
   * Set by setup and closed by cleanup.
   */
  private HttpConnection connection;
  private XElem xmlResponse;

}
