/*
 * Exercises the daemon's application servlet over HTTP by sending GET requests to the /station,
 * /sedona and /r2station endpoints through the test runner's shared session, then checking status
 * codes and XML replies. The three list methods run first: they set the registry flags and
 * remember one application name per registry. Most later methods pick the first registry whose
 * flag is set, in the order station, sedona, r2station, and return quietly if none is set. In most
 * methods a 404 reply means the endpoint is absent and ends the method without failing, while an
 * exception becomes verify(false). Every request reuses the one connection field, which test()
 * closes after each step.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * AppServletTest tests the application servlet.
 */
public class AppServletTest extends NiagaraDaemonTest
{

  /////////////////////////////////////////////////////////////////
  // NiagaraDaemonTest overrides
  /////////////////////////////////////////////////////////////////

  public void setup() throws Exception
  {
    // do nothing
  }

  /**
   * Closes whatever connection the last request left in the shared field.
   */
  public void cleanup() throws Exception
  {
    connection.close();
  }

  /**
   * Fetches the station list. A 404 leaves stationRegistryFound false, so later steps fall back to
   * sedona or r2station. Otherwise each listed station must carry a name and the eight child
   * elements with value attributes. The name field is overwritten on every pass, so it ends up
   * holding the last station listed. For example, if stations A and B are listed, stationNameFound
   * becomes "B". An empty list leaves it null.
   */
  public void verifyListStations()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    session.setURI("/station?action=list");
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      // The flag is set before parsing, so a parse failure still marks the station registry as
      // present for later steps, even though this method fails.
      stationRegistryFound = true;
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    // The root element must be named "stations"; only its "station" children are inspected.
    verify(xmlResponse.name().equals("stations"));

    XElem stationElems[] = xmlResponse.elems("station");
    for (int i = 0; i < stationElems.length; i++)
    {
      // The assignment inside verify keeps the name for later steps and checks it in one
      // expression.
      verify((stationNameFound = stationElems[i].get("name", null)) != null);

      XElem dispName = stationElems[i].elem("displayname");
      verify(dispName != null);
      verify(dispName.get("value", null) != null);

      XElem autoStart = stationElems[i].elem("isautostart");
      verify(autoStart != null);
      String auto = autoStart.get("value", null);
      verify(auto != null);
      // The value may be "true" or "false" in any letter case; other text fails. The status and
      // log-buffer values below are checked only for presence, not format.
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem autoRestart = stationElems[i].elem("isautorestart");
      verify(autoRestart != null);
      auto = autoRestart.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem disabled = stationElems[i].elem("isdisabled");
      verify(disabled != null);
      auto = disabled.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem status = stationElems[i].elem("status");
      verify(status != null);
      verify(status.get("value", null) != null);

      XElem accepting = stationElems[i].elem("isacceptingmessages");
      verify(accepting != null);
      auto = accepting.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem dirty = stationElems[i].elem("isdirty");
      verify(dirty != null);
      auto = dirty.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem logBufferSize = stationElems[i].elem("logbuffersize");
      verify(logBufferSize != null);
      verify(logBufferSize.get("value", null) != null);

      XElem logBufferFileSize = stationElems[i].elem("logbufferfilesize");
      verify(logBufferFileSize != null);
      verify(logBufferFileSize.get("value", null) != null);
    }
  }

  /**
   * Same checks as the station list, run against the sedona registry. The root must be "sedonas"
   * with "sedona" children, and sedonaAppNameFound ends up holding the last listed name. A 404
   * leaves sedonaRegistryFound false.
   */
  public void verifyListSedonaApps()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    session.setURI("/sedona?action=list");
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      // Set before parsing, as in the station list, so the registry counts as present even if the
      // reply is not valid XML.
      sedonaRegistryFound = true;
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    verify(xmlResponse.name().equals("sedonas"));

    XElem stationElems[] = xmlResponse.elems("sedona");
    for (int i = 0; i < stationElems.length; i++)
    {
      verify((sedonaAppNameFound = stationElems[i].get("name", null)) != null);

      XElem dispName = stationElems[i].elem("displayname");
      verify(dispName != null);
      verify(dispName.get("value", null) != null);

      XElem autoStart = stationElems[i].elem("isautostart");
      verify(autoStart != null);
      String auto = autoStart.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem autoRestart = stationElems[i].elem("isautorestart");
      verify(autoRestart != null);
      auto = autoRestart.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem disabled = stationElems[i].elem("isdisabled");
      verify(disabled != null);
      auto = disabled.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem status = stationElems[i].elem("status");
      verify(status != null);
      verify(status.get("value", null) != null);

      XElem accepting = stationElems[i].elem("isacceptingmessages");
      verify(accepting != null);
      auto = accepting.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem dirty = stationElems[i].elem("isdirty");
      verify(dirty != null);
      auto = dirty.get("value", null);
      verify(auto != null);
      verify(auto.equalsIgnoreCase("true") || auto.equalsIgnoreCase("false"));

      XElem logBufferSize = stationElems[i].elem("logbuffersize");
      verify(logBufferSize != null);
      verify(logBufferSize.get("value", null) != null);

      XElem logBufferFileSize = stationElems[i].elem("logbufferfilesize");
      verify(logBufferFileSize != null);
      verify(logBufferFileSize.get("value", null) != null);
    }
  }

  /**
   * Records whether the r2station registry answers and, as the station list does, keeps the last
   * listed r2 station's name in r2stationNameFound.
   */
  public void verifyListR2Stations()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    session.setURI("/r2station?action=list");
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      r2stationRegistryFound = true;
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

    // Unlike the other two lists, this one checks neither the root element name nor the
    // per-application child elements; each "r2station" element only needs a name.
    XElem stationElems[] = xmlResponse.elems("r2station");
    for (int i = 0; i < stationElems.length; i++)
    {
      verify((r2stationNameFound = stationElems[i].get("name", null)) != null);
    }
  }

  /**
   * Sends a series of incomplete or bogus requests to the chosen registry and expects a 400 from
   * each. Each block repeats the station, sedona, r2station choice. The flags do not change inside
   * this method, so only the first block's return can ever fire, and only when no registry was
   * found. The tell requests are sent only when the station registry exists.
   */
  public void verifyFail()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");

    if (stationRegistryFound)
    {
      session.setURI("/station");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station");
    }
    else
    {
      return;
    }

    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=");
    }
    else
    {
      return;
    }

    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=dosomethinguseful");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=dosomethinguseful");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=dosomethinguseful");
    }
    else
    {
      return;
    }

    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=stop");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=stop");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=stop");
    }
    else
    {
      return;
    }

    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setMethod("GET");
      // A tell request missing the station parameter must be rejected.
      session.setURI("/station?action=tell&message=help");
      verifyFailHelper(session);

      session.setURI("/station?action=tell&station=foooooobbar&message=help");
      verifyFailHelper(session);

      // A real station name with no message parameter is still expected to get 400.
      session.setURI("/station?action=tell&station=" + stationNameFound);
      verifyFailHelper(session);

      session.setURI("/station?action=tell&station=sadlkfjasdf");
      verifyFailHelper(session);
    }

    if (stationRegistryFound)
    {
      session.setURI("/station?action=threads");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=threads");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=threads");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=threads&station=fooooobarrr");
    }
    else if (sedonaRegistryFound)
    {
      // For sedona and r2station, the application is named by a parameter matching the registry,
      // such as sedona= or r2station=, rather than station=.
      session.setURI("/sedona?action=threads&sedona=fooooobarrr");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=threads&r2station=fooooobarrr");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      // Starting an unknown name must fail with 400, as must starting with no name at all in the
      // next block.
      session.setURI("/station?action=start&station=fooooobarrr");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=start&sedona=fooooobarrr");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=start&r2station=fooooobarrr");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=start");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=start");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=start");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=kill&station=fooooobarrr");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=kill&sedona=fooooobarrr");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=kill&r2station=fooooobarrr");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=kill");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=kill");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=kill");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=delete");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=delete");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=delete");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=getoutput");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=getoutput");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=getoutput");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=getoutput&station=fooooobarrr");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=getoutput&sedona=fooooobarrr");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=getoutput&r2station=fooooobarrr");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=clearoutput");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=clearoutput");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=clearoutput");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);

    if (stationRegistryFound)
    {
      session.setURI("/station?action=clearoutput&station=fooooobarrr");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=clearoutput&sedona=fooooobarrr");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=clearoutput&r2station=fooooobarrr");
    }
    else
    {
      return;
    }
    verifyFailHelper(session);
  }

  /**
   * Sends the session's current request and treats anything but status 400 as a failure. A 404
   * returns before verify and before the close. Otherwise the outcome is verified, then the
   * connection is closed, so the next call starts from a closed connection.
   */
  private void verifyFailHelper(NiagaraDaemonClientSession session)
  {
    boolean success = true;
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      // checkStatus(400) throws when the status differs, which lands in the catch below and fails
      // the check.
      connection.checkStatus(400);
    }
    catch (Exception e)
    {
      // The stack trace is printed so the unexpected status or I/O error is visible in the test
      // output.
      success = false;
      e.printStackTrace();

    }
    verify(success);
    connection.close();
  }

  /**
   * First sends an update with no target and requires 200, not 400. It then pushes random settings
   * to the remembered application with save=false, lists the registry again, and compares the
   * listed values with what was sent. Any exception while connecting ends the method after a
   * failed verify.
   */
  public void verifyUpdate()
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    // first try updating w/o params
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=update");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=update");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=update");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      // checkOk throws on a non-OK status, so an update with no target is expected to succeed
      // here, unlike the malformed requests in verifyFail.
      connection.checkOk();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    connection.close();

    Random r = new Random(System.currentTimeMillis());
    boolean disabled = false;
    // autoRestart is true when the random draw is even. For example, a draw of 1234 gives true and
    // 1235 gives false. disabled and autoStart are always sent as false.
    boolean autoRestart = (r.nextInt(5000) % 2 == 0);
    boolean autoStart = false;
    // Each size lies in 5000..9999. For example, a draw of 1234 gives 6234.
    long logBufferSize = 5000 + new Random(System.currentTimeMillis()).nextInt(5000);
    long logBufferFileSize = 5000 + new Random(System.currentTimeMillis()).nextInt(5000);
    // Booleans and longs are concatenated with their Java string forms, such as "false" and
    // "6234", which the list is later expected to echo back.
    String params = "&isdisabled=" + disabled +
      "&isautorestart=" + autoRestart +
      "&isautostart=" + autoStart +
      "&logbuffersize=" + logBufferSize +
      "&logbufferfilesize=" + logBufferFileSize +
      "&save=false";

    // now pass new values to the update without saving them
    if (stationRegistryFound)
    {
      session.setURI("/station?action=update&station=" + stationNameFound + params);
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=update&sedona=" + sedonaAppNameFound + params);
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=update&r2station=" + r2stationNameFound + params);
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    connection.close();

    // now get the list contents back and verify the
    // values, using string conversion for the comparison
    if (stationRegistryFound)
    {
      session.setURI("/station?action=list");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=list");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=list");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        // A 404 on the re-list ends the method without checking the values.
        return;
      }
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

    String appName;
    XElem elems[] = null;
    XElem autoStartX, autoRestartX, disabledX, logBufferSizeX, logBufferFileSizeX;
    String comparisonAppName = null;
    String auto = null;

    // The root name is checked against the chosen registry, and the name remembered by that
    // registry's list method is the one searched for.
    if (stationRegistryFound)
    {
      verify(xmlResponse.name().equals("stations"));
      elems = xmlResponse.elems("station");
      comparisonAppName = stationNameFound;
    }
    else if (sedonaRegistryFound)
    {
      verify(xmlResponse.name().equals("sedonas"));
      elems = xmlResponse.elems("sedona");
      comparisonAppName = sedonaAppNameFound;
    }
    else if (r2stationRegistryFound)
    {
      verify(xmlResponse.name().equals("r2stations"));
      elems = xmlResponse.elems("r2station");
      comparisonAppName = r2stationNameFound;
    }
    // Guards the loop for the case where no registry flag is set.
    if (elems == null)
    {
      return;
    }

    for (int i = 0; i < elems.length; i++)
    {
      verify((appName = elems[i].get("name", null)) != null);
      // Only the element whose name matches the remembered one is compared. If no element matches,
      // no value is checked and the method still passes.
      if (appName.equals(comparisonAppName))
      {
        autoStartX = elems[i].elem("isautostart");
        verify(autoStartX != null);
        auto = autoStartX.get("value", null);
        verify(auto != null);
        // Boolean.valueOf yields true only for "true" in any letter case; any other text reads as
        // false.
        verify(Boolean.valueOf(auto).booleanValue() == autoStart);

        autoRestartX = elems[i].elem("isautorestart");
        verify(autoRestartX != null);
        auto = autoRestartX.get("value", null);
        verify(auto != null);
        verify(Boolean.valueOf(auto).booleanValue() == autoRestart);

        disabledX = elems[i].elem("isdisabled");
        verify(disabledX != null);
        auto = disabledX.get("value", null);
        verify(auto != null);
        verify(Boolean.valueOf(auto).booleanValue() == disabled);

        logBufferSizeX = elems[i].elem("logbuffersize");
        verify(logBufferSizeX != null);
        auto = logBufferSizeX.get("value", null);
        verify(auto != null);
        // Long.valueOf throws NumberFormatException on non-numeric text, and that escapes the
        // method because this loop has no catch.
        verify(Long.valueOf(auto).longValue() == logBufferSize);

        logBufferFileSizeX = elems[i].elem("logbufferfilesize");
        verify(logBufferFileSizeX != null);
        auto = logBufferFileSizeX.get("value", null);
        verify(auto != null);
        verify(Long.valueOf(auto).longValue() == logBufferFileSize);
      }
    }
  }

  /**
   * Starts the remembered application. It requires an OK status and a reply that parses as XML. It
   * then sleeps ten seconds before returning, so the application has been running that long when
   * test() moves on.
   */
  public void verifyStart() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=start&station=" + stationNameFound);
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=start&sedona=" + sedonaAppNameFound);
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=start&r2station=" + r2stationNameFound);
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
      // The parsed reply is kept in xmlResponse but not inspected further.
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }

    // let the started app run for a while
    try
    {
      // An interrupted sleep is ignored and simply returns early.
      Thread.sleep(10000);
    }
    catch (Exception e)
    {
      // do nothing
    }
  }

  /**
   * Requests the remembered application's output with follow=false and updatesonly=false, reads
   * the whole body, and requires it to be non-empty. The connection is left open for test() to
   * close.
   */
  public void verifyGetOutput() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=getoutput&station=" + stationNameFound + "&follow=false&updatesonly=false");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=getoutput&sedona=" + sedonaAppNameFound + "&follow=false&updatesonly=false");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=getoutput&r2station=" + r2stationNameFound + "&follow=false&updatesonly=false");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }

    ByteBuffer buf = new ByteBuffer();
    try
    {
      // Reads in 1024-byte chunks until the stream reports end of data, so the method blocks until
      // the server ends the body.
      BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
      byte[] b = new byte[1024];
      int n;
      // Each write adds the bytes read. The check only requires a non-empty result.
      while ((n = bis.read(b)) != -1)
      {
        buf.getOutputStream().write(b, 0, n);
      }
      bis.close();
      // The bytes are decoded with the platform default charset before checking their length.
      verify((new String(buf.getBytes())).length() != 0);
    }
    catch (IOException ioe)
    {
      verify(false);
    }
  }

  /**
   * Stops the remembered application with restartOverride=0, then sends the same stop for the
   * unknown name "foobarbaz". Unlike verifyFail and verifyWait, that second request is expected to
   * return OK.
   */
  public void verifyStop() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=stop&station=" + stationNameFound + "&restartOverride=0");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=stop&sedona=" + sedonaAppNameFound + "&restartOverride=0");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=stop&r2station=" + r2stationNameFound + "&restartOverride=0");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    // Closed before the second request reuses the shared connection field. The second connection
    // is left open for test() to close.
    connection.close();

    // try stopping a non-existing station
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=stop&station=foobarbaz&restartOverride=0");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=stop&sedona=foobarbaz&restartOverride=0");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=stop&r2station=foobarbaz&restartOverride=0");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Stops every application in the chosen registry by passing the name "all", and requires an OK
   * reply.
   */
  public void verifyStopAll() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=stop&station=all");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=stop&sedona=all");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=stop&r2station=all");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
  }

  /**
   * Kills the remembered application with restartOverride=0 and block=false. It requires an OK
   * status and an XML reply that parses.
   */
  public void verifyKill() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (stationRegistryFound)
    {
      session.setURI("/station?action=kill&station=" + stationNameFound + "&restartOverride=0&block=false");
    }
    else if (sedonaRegistryFound)
    {
      session.setURI("/sedona?action=kill&sedona=" + sedonaAppNameFound + "&restartOverride=0&block=false");
    }
    else if (r2stationRegistryFound)
    {
      session.setURI("/r2station?action=kill&r2station=" + r2stationNameFound + "&restartOverride=0&block=false");
    }
    else
    {
      return;
    }

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
  }

  /**
   * Sends eight tell messages to the remembered station, including the unrecognized "foobar" and
   * "blah". Each must get an OK status, not 400. Nothing is sent unless the station registry
   * exists.
   */
  public void verifyTellStation() throws NiagaraDaemonTestException
  {
    verifyTellStationHelper("help");
    verifyTellStationHelper("version");
    verifyTellStationHelper("save");
    verifyTellStationHelper("threads");
    verifyTellStationHelper("gc");
    verifyTellStationHelper("heap");
    verifyTellStationHelper("foobar");
    verifyTellStationHelper("blah");
  }

  private void verifyTellStationHelper(String messageType)
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    // The session is fetched and its method set before this check, so those steps also happen when
    // nothing is sent.
    if (!stationRegistryFound) return;

    session.setURI("/station?action=tell&station=" + stationNameFound + "&message=" + messageType);

    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    connection.close();
  }

  /**
   * Asks the remembered station for a thread dump and requires OK. This runs only against the
   * station registry.
   */
  public void verifyDumpThreads() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (!stationRegistryFound) return;
    session.setURI("/station?action=threads&station=" + stationNameFound);
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    connection.close();
  }

  /**
   * Clears the remembered station's buffered output and requires OK. This runs only against the
   * station registry.
   */
  public void verifyClearOutput() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (!stationRegistryFound) return;
    session.setURI("/station?action=clearoutput&station=" + stationNameFound);
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    connection.close();
  }

  /**
   * Sends wait for the remembered station and requires OK, then sends wait for the unknown name
   * "foobarbaz" and requires 400. Both requests run only against the station registry.
   */
  public void verifyWait() throws NiagaraDaemonTestException
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
    session.setMethod("GET");
    if (!stationRegistryFound) return;
    session.setURI("/station?action=wait&station=" + stationNameFound);
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      connection.checkOk();
    }
    catch (Exception e)
    {
      verify(false);
      return;
    }
    connection.close();

    if (!stationRegistryFound) return;
    session.setURI("/station?action=wait&station=foobarbaz");
    try
    {
      connection = session.connect();
      if (connection.getStatusCode() == 404)
      {
        return;
      }
      // Any status other than 400 throws here and is reported as a failure.
      connection.checkStatus(400);
    }
    catch (Exception e)
    {
      verify(false);
    }
  }

  /**
   * Runs the steps in an order the state requires. The lists must come first to set the flags and
   * names. Start precedes getoutput, tell, threads and clearoutput. The second start follows stop
   * and wait and precedes stopall and kill. verifyFail runs last. The shared connection is closed
   * after every step, including steps that returned before opening a new one.
   */
  public void test() throws NiagaraDaemonTestException
  {

    verifyListStations();
    connection.close();
    verifyListSedonaApps();
    connection.close();
    verifyListR2Stations();
    connection.close();
    verifyUpdate();
    connection.close();
    verifyStart();
    connection.close();
    verifyGetOutput();
    connection.close();
    verifyTellStation();
    connection.close();
    verifyDumpThreads();
    connection.close();
    verifyClearOutput();
    connection.close();
    verifyStop();
    connection.close();
    verifyWait();
    connection.close();
    verifyStart();
    connection.close();
    verifyStopAll();
    connection.close();
    verifyKill();
    connection.close();
    verifyFail();
    connection.close();
  }

  ///////////////////////////////////////////////////////////////////
  // attributes
  ///////////////////////////////////////////////////////////////////

  private boolean stationRegistryFound = false;
  /**
   * Together with stationRegistryFound, these flags are set only by the list methods and only when
   * the list endpoint does not answer 404. Later steps use them to choose which endpoint to drive.
   */
  private boolean sedonaRegistryFound = false;
  private boolean r2stationRegistryFound = false;

  /**
   * Each name holds the last name seen in its registry's list. It stays null when the list was
   * empty or the registry was absent, and in that case the URIs built from it carry the text
   * "null".
   */
  private String stationNameFound = null;
  private String r2stationNameFound = null;
  private String sedonaAppNameFound = null;

  /**
   * Holds the most recent request's connection; every request method overwrites it.
   */
  private HttpConnection connection;

  /**
   * Holds the most recently parsed XML reply, which each list, start or kill step replaces.
   */
  private XElem xmlResponse;
}
