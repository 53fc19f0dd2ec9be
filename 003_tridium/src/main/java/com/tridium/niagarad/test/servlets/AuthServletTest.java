/*
 * Tests the daemon's /auth resource over GET. setup fetches and parses /auth. test then checks the
 * status and the authInfo XML; for the basic/native type it also makes a second request with
 * reqPassword query parameters. Finally it sends an update request with an empty authtype and
 * password that must get 400. Each new request replaces the connection field, so the order of
 * calls in test decides which connection cleanup closes.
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

/**
  * AuthServletTest test a get to the AuthServlet
 */
public class AuthServletTest extends NiagaraDaemonTest {

  /**
    * Prepare for the test by connecting to the daemon and reading /auth
  */
  public void setup ()  throws Exception {
	  NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
    session.setMethod ("GET");
    session.setURI ("/auth");
    connection = session.connect ();
    xmlResponse = XParser.make (connection.getInputStream ()).parse ();
  }

  public void cleanup () throws Exception {
    connection.close ();
  }

  /**
   * checkOk throwing HttpException counts as one failed verification.
   */
  public void verifySc () {
    try {
      connection.checkOk ();
    } catch (HttpException e) {
      verify (false);
    }
  }

  /**
   * retry becomes true only on the basic/native branch. It triggers the second request at the end
   * of this method.
   */
  public void verifyXml () {
    boolean retry = false;

    verify (xmlResponse.name ().equals ("authInfo"));

    XElem elem = xmlResponse.elem ("auth");
    String authType = elem.get ("type", null);
    String stationIsAdmin = elem.get ("stationIsAdmin", null);
    verify (authType != null);
    verify (stationIsAdmin != null);

    // either digest/file or basic/native
    verify (authType.equalsIgnoreCase ("basic/native") ||
      authType.equalsIgnoreCase ("digest/file"));

    // either true or false
    verify (stationIsAdmin.equalsIgnoreCase ("true") ||
      stationIsAdmin.equalsIgnoreCase ("false"));

    // The required children depend on the type: digest/file needs a user with a name, while
    // basic/native needs defaultlocal, usergroup and admingroup with their attributes.
    if (authType.equalsIgnoreCase ("digest/file")) {
      XElem user = elem.elem ("user");
      verify (user != null);
      verify (user.get ("name", null) != null);
    } else
    if (authType.equalsIgnoreCase ("basic/native")) {
      retry = true;
      XElem defaultLocal = elem.elem ("defaultlocal");
      verify (defaultLocal != null);
      verify (defaultLocal.get ("value", null) != null);
      verify (defaultLocal.get ("realm", null) != null);


      XElem group = elem.elem ("usergroup");
      verify (group != null);
      verify (group.get ("name", null) != null);
      verify (group.get ("sid", null) != null);

      group = elem.elem ("admingroup");
      verify (group != null);
      verify (group.get ("name", null) != null);
      verify (group.get ("sid", null) != null);
    }

    // A null array from elems is tolerated, so a response without domain elements passes. Each
    // domain and each of its group children must carry every listed attribute, but the attribute
    // values are not checked.
    XElem domains[] = xmlResponse.elems ("domain");
    if (domains != null) {
      for (int i = 0; i < domains.length; i++) {
        String domainName = domains[i].get ("name", null);
        verify (domainName != null);
        String localDomain = domains[i].get ("local", null);
        verify (localDomain != null);

        XElem[] groups = domains[i].elems ("group");
        if (groups != null) {
          for (int j = 0; j < groups.length; j++) {
            String delete = groups[j].get ("canDelete", null);
            verify (delete != null);

            String modify = groups[j].get ("canModify", null);
            verify (modify != null);

            String name = groups[j].get ("name", null);
            verify (name != null);

            String sid = groups[j].get ("sid", null);
            verify (sid != null);
          }
        }
      }
    }

    if (retry == true) {

      // turn off the connection before trying another
      connection.close ();
      // A fresh session is fetched and set up again, because connect reads method and URI from it.
      // The query repeats reqPassword with two different values.
      NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
      session.setMethod ("GET");
      session.setURI ("/auth?reqPassword=foo&reqPassword=bar");
      try {
        connection = session.connect ();
        connection.checkOk ();
        xmlResponse = XParser.make (connection.getInputStream ()).parse ();
        verify (true);
        
      } catch (Exception e) {

        // On any failure the checks below are skipped, since xmlResponse may still hold the first
        // response or the connection may not have been replaced.
        verify (false);
        return;
      }

      verify (xmlResponse.name ().equals ("authInfo"));

      elem = xmlResponse.elem ("auth");
      authType = elem.get ("type", null);
      stationIsAdmin = elem.get ("stationIsAdmin", null);
      verify (authType != null);
      verify (stationIsAdmin != null);

      // only basic/native is expected here
      verify (authType.equalsIgnoreCase ("basic/native"));

      // either true or false
      verify (stationIsAdmin.equalsIgnoreCase ("true") ||
              stationIsAdmin.equalsIgnoreCase ("false"));


      // The same defaultlocal, usergroup and admingroup checks as in the first pass are applied to
      // the second response.
      XElem defaultLocal = elem.elem ("defaultlocal");
      verify (defaultLocal != null);
      verify (defaultLocal.get ("value", null) != null);
      verify (defaultLocal.get ("realm", null) != null);


      XElem group = elem.elem ("usergroup");
      verify (group != null);
      verify (group.get ("name", null) != null);
      verify (group.get ("sid", null) != null);

      group = elem.elem ("admingroup");
      verify (group != null);
      verify (group.get ("name", null) != null);
      verify (group.get ("sid", null) != null);
    }


  }

/**
  * Tries an auth update with an empty auth type and password,
  * which should be rejected as a bad request.
 */
  public  void verifyFailure() {
    // The update is sent as GET with every parameter in the query string. checkStatus(400) throws
    // for any other status, and the catch records that as a failure.
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession ();
    session.setMethod ("GET");
    session.setURI ("/auth?update=true&authtype=&user=sampleuser&password=");
    try {
      connection = session.connect ();

// should be an bad request response
      connection.checkStatus (400);
      verify (true);
    } catch (Exception e) {
      verify (false);
    }
    
  }
  
  /**
   * verifyXml may leave either the setup connection or the retry connection in the field. It is
   * closed here before verifyFailure overwrites the field, and cleanup closes the one
   * verifyFailure opens.
   */
  public void test ()
    throws NiagaraDaemonTestException {
    verifySc ();
    verifyXml ();
    connection.close ();
    verifyFailure ();
      }

  // Members
  private HttpConnection connection;
  private XElem xmlResponse;

}
