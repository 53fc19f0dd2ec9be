/*
 * Exercises the daemon's /acctmgt account-management servlet over HTTP and checks the shape of the
 * XML it returns. setup sends one GET to the bare URI and keeps both the open connection and the
 * parsed root in the connection and xmlResponse fields. verifySc and the start of verifyXml
 * inspect that saved response; after that, each check reuses the same two fields for every new
 * request. verifyXml walks from the group list to each group by sid, then from the user list to
 * each user's groups, feeding sids collected from list responses into the follow-up URIs.
 * verifyFailure sends incomplete update requests and expects an error root while the status stays
 * 200, and test runs the three checks in that order.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XException;
import com.tridium.niagarad.xml.XParser;

import java.util.ArrayList;

/**
 * Results are recorded through the inherited verify rather than thrown, and a failed request step
 * usually returns from its method, so the remaining steps of that method are skipped.
 */
public class Win32GroupAdminServletTest extends NiagaraDaemonTest
{
  /**
   * Connection of the most recently sent request; each new request in the checks overwrites it.
   */
  private HttpConnection connection;
  /**
   * Parsed root element of the most recent response; verifyXml reads the value left by setup
   * before it sends anything of its own.
   */
  private XElem xmlResponse;

  
  /**
   * Parses the whole body up front, so verifySc and the start of verifyXml both examine this one
   * response, and the connection stays open for them.
   */
  public void setup() throws Exception
  {
    NiagaraDaemonClientSession nCS =
      NiagaraDaemonServletTestRunner.getSession();
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt");
    this.connection = nCS.connect();
    this.xmlResponse = XParser.make(connection.getInputStream()).parse();
  }
  
  /**
   * Closes whichever connection the last request left in the field.
   */
  public void cleanup() throws Exception
  {
    this.connection.close();
  }
  
  /**
   * Passes when checkOk on setup's connection throws no HttpException; the body was already
   * consumed in setup, so only the status is judged here.
   */
  public void verifySc()
  {
    try
    {
      this.connection.checkOk();
      verify(true);
    }
    catch(HttpException he)
    {
      verify(false);
    }
  }
  
  /**
   * The sids gathered from the allgroups and users lists become the groupsid and usersid
   * parameters of the per-item requests, so an empty list means no per-item request is sent. Any
   * failing request or unreadable boolean attribute records one failure and returns, skipping
   * every later step.
   */
  public void verifyXml()
  {
    NiagaraDaemonClientSession nCS = null;
    XElem xml = null;
    XElem[] xelems = null;
    String name = null;
    String sid = null;
    String comment = null;
    String type = null;
    ArrayList groupArray = null;
    ArrayList userArray = null;

    xml = this.xmlResponse;
    // The bare URI must answer with a groups root carrying a canModify attribute; an XException
    // from getb counts as failure.
    verify(xml.name().equals("groups"));

    try
    {
      xml.getb("canModify");
      verify(true);
    }
    catch (XException xe){verify(false); return;};

    // Each group needs name and sid, checked as non-null through the null defaults, plus readable
    // canDelete and canModify; an empty group list passes without any per-group check.
    xelems = xml.elems("group");
    for (int i=0; i<xelems.length; i++)
    {
      name = xelems[i].get("name", null);
      sid = xelems[i].get("sid", null);

      verify(name != null);
      verify(sid != null);
      
      try
      {
        xelems[i].getb("canDelete");
        xelems[i].getb("canModify");
        verify(true);
      }
      catch (XException xe){verify(false); return;};

    }
    // Closed before the next request because the fields are reused; the session from the runner is
    // then reused for every later request, with only method and URI changed.
    connection.close();
    
    // test allgroups
    nCS = NiagaraDaemonServletTestRunner.getSession();
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?allgroups=true");
    try
    {
      this.connection = nCS.connect();
      // checkStatus(200) makes any other status fail; the catch folds that, connection errors and
      // parse errors into one failed verify and an early return.
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

    xml = this.xmlResponse;
    verify(xml.name().equals("groups"));

    try
    {
      xml.getb("canModify");
      verify(true);
    }
    catch (XException xe){verify(false); return;};
    // Sids are collected in list order; a sid listed twice would be requested twice below.
    groupArray  = new ArrayList();
    xelems = xml.elems("group");
    for (int i=0; i<xelems.length; i++)
    {
      name = xelems[i].get("name", null);
      sid = xelems[i].get("sid", null);

      verify(name != null);
      verify(sid != null);
      groupArray.add(sid);
      try
      {
        xelems[i].getb("canDelete");
        xelems[i].getb("canModify");
        verify(true);
      }
      catch (XException xe){verify(false); return;};
    }
    connection.close();

    // verify individual groups from list of group sids
    for (int i=0; i<groupArray.size(); i++)
    {
      // For example, a listed sid S becomes the request /acctmgt?groupsid=S, whose group root must
      // carry type and name and repeat exactly S as its sid.
      sid = (String)groupArray.get(i);
      nCS.setMethod("GET");
      nCS.setURI("/acctmgt?groupsid="+sid);
      try
      {
        this.connection = nCS.connect();
        connection.checkStatus(200);
        this.xmlResponse = XParser.make(connection.getInputStream()).parse();
        verify(true);
      }
      catch (Exception e)
      {
        verify(false);
        return;
      }

      xml = this.xmlResponse;
      verify(xml.name().equals("group"));

      try
      {
        type  = xml.get("type", null);
        verify(type != null);
        name  = xml.get("name", null);
        verify(name != null);
        // get without a default is called inside the try, so an XException from it is counted as a
        // failure instead of escaping the method.
        verify(xml.get("sid").equals(sid));
      }
      catch (XException xe){verify(false); return;};
      connection.close();
    }

    // test users
    nCS.setMethod("GET");
    // The users listing must have a users root with canModify, and each user needs name, sid,
    // comment, type and a readable canModify.
    nCS.setURI("/acctmgt?users");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

    xml = this.xmlResponse;
    verify(xml.name().equals("users"));

    try
    {
      xml.getb("canModify");
      verify(true);
    }
    catch (XException xe){verify(false); return;};
    userArray   = new ArrayList();
    xelems = xml.elems("user");
    for (int i=0; i<xelems.length; i++)
    {
      name    = xelems[i].get("name", null);
      sid     = xelems[i].get("sid", null);
      // Only null is rejected, so a present but empty comment attribute still passes.
      comment = xelems[i].get("comment", null);
      type    = xelems[i].get("type", null);
      verify(name != null);
      verify(sid != null);
      verify(comment != null);
      verify(type != null);
      userArray.add(sid);
      try
      {
        xelems[i].getb("canModify");
        verify(true);
      }
      catch (XException xe){verify(false); return;};
    }
    connection.close();

    // verify individual users from list of user sids
    for (int i=0; i<userArray.size(); i++)
    {
      sid = (String)userArray.get(i);
      nCS.setMethod("GET");
      // usergroups=true with usersid asks for one user; the user root must repeat the requested
      // sid, and each nested group needs name and sid, with zero groups passing.
      nCS.setURI("/acctmgt?usergroups=true&usersid="+sid);
      try
      {
        this.connection = nCS.connect();
        connection.checkStatus(200);
        this.xmlResponse = XParser.make(connection.getInputStream()).parse();
        verify(true);
      }
      catch (Exception e)
      {
        verify(false);
        return;
      }

      xml = this.xmlResponse;
      verify(xml.name().equals("user"));

      try
      {
        String gName = null;
        String gSid  = null;

        name  = xml.get("name", null);
        verify(name != null);
        verify(xml.get("sid").equals(sid));

        xelems = xml.elems("group");
        for (int j=0; j<xelems.length; j++)
        {
          gName = xelems[j].get("name", null);
          verify(gName != null);
          gSid  = xelems[j].get("sid", null);
          verify(gSid != null);
        }
      }
      catch (XException xe){verify(false); return;};
      connection.close();
    }

    // test unrecognized query string
    nCS.setMethod("GET");
    // An unrecognized query must fall back to the same groups response as the bare URI, so the
    // same group checks are repeated.
    nCS.setURI("/acctmgt?asdfasdfasdfassdf");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

    xml = this.xmlResponse;
    verify(xml.name().equals("groups"));

    try
    {
      xml.getb("canModify");
      verify(true);
    }
    catch (XException xe){verify(false); return;};

    xelems = xml.elems("group");
    for (int i=0; i<xelems.length; i++)
    {
      name = xelems[i].get("name", null);
      sid = xelems[i].get("sid", null);

      verify(name != null);
      verify(sid != null);
      
      try
      {
        xelems[i].getb("canDelete");
        xelems[i].getb("canModify");
        verify(true);
      }
      catch (XException xe){verify(false); return;};

    }
    connection.close();

    // test "update" with no value
    nCS.setMethod("GET");
    // Only status 200 is required; the body is not parsed and this connection is not closed in
    // this method, which leaves the close to test.
    nCS.setURI("/acctmgt?update");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

  }
  
  /**
   * Each update request omits or blanks a parameter its operation needs; the daemon must still
   * answer 200 and report the problem as an error root element rather than through the HTTP
   * status. Requests run in sequence on one session, and the first request that fails to connect,
   * return 200 or parse ends the method.
   */
  public void verifyFailure()
  {
    XElem xml = null;
    NiagaraDaemonClientSession nCS = null;

    nCS = NiagaraDaemonServletTestRunner.getSession();

    // test addgrp fail
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=addgrp");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // test delgroup fail
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=delgrp");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // test addgroupmember fail
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=addgrpmbr");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // test delFromgroup fail
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=delgrpmbr");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // test delgroupmember fail (trailing empty parameter)
    nCS.setMethod("GET");
    // Same as the previous delgrpmbr request except for a trailing ampersand, which adds an empty
    // parameter that must also yield an error.
    nCS.setURI("/acctmgt?update=delgrpmbr&");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // test adduser fail
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=adduser");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // adduser fail (user, empty pw)
    nCS.setMethod("GET");
    // Empty password value given with a user name here and without one in the next request; both
    // must be rejected.
    nCS.setURI("/acctmgt?update=adduser&user=foo&password=");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // adduser fail (empty pw)
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=adduser&password=");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // test deluser fail
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=deluser");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // deluser fail (user)
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=deluser&user=foo");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // chgpw fail (no parameters)
    nCS.setMethod("GET");
    // The changepassword cases run from no parameters, through passwords without a user, a user
    // alone and a user with only the old password, to a user with an empty new password; every one
    // must give an error root.
    nCS.setURI("/acctmgt?update=changepassword");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // chgpw fail (no user)
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=changepassword&oldpassword=asdfasdfasdf&newpassword=asdfasdfasdf");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // chgpw fail (user)
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=changepassword&user=foo");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // chgpw fail (user, oldpw, no newpw)
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=changepassword&user=foo&oldpassword=asdfasdfasdf");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    verify(xml.name().equals("error"));
    connection.close();

    // chgpw fail (user, oldpw, empty newpw)
    nCS.setMethod("GET");
    nCS.setURI("/acctmgt?update=changepassword&user=foo&oldpassword=asdfasdfasdf&newpassword=");
    try
    {
      this.connection = nCS.connect();
      connection.checkStatus(200);
      this.xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    xml = this.xmlResponse;
    // The connection of this last request is not closed within this method.
    verify(xml.name().equals("error"));
  }
  
  /**
   * verifySc and verifyXml must run before any other request, since both read what setup stored in
   * the shared fields; the closes between calls release the connection each check leaves open
   * before the next one overwrites the field.
   */
  public void test() throws NiagaraDaemonTestException
  {
    this.verifySc();
    this.connection.close();
    this.verifyXml();
    this.connection.close();
    this.verifyFailure();
  }
  
}
