/*
 * Exercises the daemon's /time endpoint. setup() fetches and parses the current-time document.
 * test() checks its status and fields, closes that connection, then sends update requests and
 * checks only their status codes. Each update method reuses the connection field and closes the
 * previous connection before opening the next; the last one opened is left for cleanup() to close.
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

public class TimeServletTest
  extends NiagaraDaemonTest
{

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private HttpConnection connection;
  /**
   * Parsed body of the initial GET /time. The update requests never read or replace it.
   */
  private XElem          xmlResponse;

//////////////////////////////////////////////////////////////////////////
// Setup
//////////////////////////////////////////////////////////////////////////

  /**
   * Perform the setup and load the response
   */
  @Override
  public void setup()
    throws Exception
  {
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/time");
    connection = session.connect();
    // Parsing in setup lets verifyXml read the document after verifySc without making another
    // request.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
  }

  @Override
  public void cleanup()
    throws Exception
  {
    connection.close();
  }

//////////////////////////////////////////////////////////////////////////
// Test methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Verify the basic request result
   */
  public void verifySc()
  {
    try
    {
      // A non-OK status arrives as an HttpException and is recorded as a failed verify.
      connection.checkOk();
    }
    catch (HttpException e)
    {
      verify(false);
    }
  }

  /**
   * Verify the XML response
   */
  public void verifyXml()
  {
    verify(xmlResponse.name().equals("currentTime"));
    // Each numeric field defaults to -1 when absent, so a missing attribute fails its range check
    // below. The lower bounds alone would also reject -1.
    int year = xmlResponse.geti("year", -1);
    int month = xmlResponse.geti("month", -1);
    int day = xmlResponse.geti("day", -1);
    int hour = xmlResponse.geti("hour", -1);
    int minute = xmlResponse.geti("minute", -1);
    int second = xmlResponse.geti("second", -1);
    long millis = xmlResponse.getl("millis", -1L);
    long millis_limit = 2000000000000L; // May 2033

    verify(((year != -1) && (year > 0) && (year < 3000)), "Invalid or missing year field in xml response");
    // Month accepts 0 to 11 while day accepts 1 to 31, so months are taken as zero-based; for
    // example, a December date must arrive as month 11. Days are not checked against the length of
    // each month.
    verify(((month != -1) && (month >= 0) && (month < 12)), "Invalid or missing month field in xml response");
    verify(((day != -1) && (day > 0) && (day < 32)), "Invalid or missing day field in xml response");
    verify(((hour != -1) && (hour >= 0) && (hour < 24)), "Invalid or missing hour field in xml response");
    verify(((minute != -1) && (minute >= 0) && (minute < 60)), "Invalid or missing minute field in xml response");
    verify(((second != -1) && (second >= 0) && (second < 60)), "Invalid or missing second field in xml response");
    // millis must lie between 0 and millis_limit - 1 inclusive, so a clock reading at or past that
    // bound fails here.
    verify(((millis != -1L) && (millis >= 0L) && (millis < millis_limit)), "Invalid or missing millis field in xml response");
    verify(xmlResponse.get("timeZone", null) != null, "Missing timeZone field in xml response");

    // The zone element is optional. When present it needs an id and a utcOffset other than -1, so
    // an actual offset of -1 would be read as missing.
    XElem zone = xmlResponse.elem("zone");
    if (zone != null)
    {
      verify(zone.get("id", null) != null, "Missing zone id field in xml zone reponse");
      verify(zone.getl("utcOffset", -1L) != -1L, "Missing or invalid utcOffset field in xml zone response");

      // dst is nested in zone.
      XElem dst = zone.elem("dst");
      // DST rules are optional within zone. When dst exists, both start and end must exist with
      // time, month, week and weekday attributes, checked only for presence.
      if (dst != null)
      {
        verify(dst.get("savings", null) != null, "Missing savings field in xml zone response");

        XElem start = dst.elem("start");
        XElem end = dst.elem("end");

        verify(start != null, "Missing start element in the xml zone response");
        verify(end != null, "Missing end element in the xml zone response");

        verify(start.get("time", null) != null, "Missing time field in the xml dst start response");
        verify(start.get("month", null) != null, "Missing month field in the xml dst start response");
        verify(start.get("week", null) != null, "Missing week field in the xml dst start response");
        verify(start.get("weekday", null) != null, "Missing weekday field in the xml dst start response");

        verify(end.get("time", null) != null, "Missing time field in the xml dst end response");
        verify(end.get("month", null) != null, "Missing month field in the xml dst end response");
        verify(end.get("week", null) != null, "Missing week field in the xml dst end response");
        verify(end.get("weekday", null) != null, "Missing weekday field in the xml dst end response");
      }
    }
  }

  /**
   * Verify response code for bad update request
   */
  public void verifyUpdateFailure()
  {
    // Two requests are sent: update=true alone must return OK, while update=true with a minute but
    // no hour must return status 400.
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/time?update=true");
    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (HttpException e)
    {
      verify(false);
    }

    // The connection is closed before the field is overwritten, so each request gets its own
    // connection.
    connection.close();
    session.setURI("/time?update=true&minute=0"); // No hour attribute
    try
    {
      connection = session.connect();
      // The expected status is exactly 400. A mismatch comes back as an HttpException and is
      // recorded as a failed verify.
      connection.checkStatus(400);
      verify(true);
    }
    catch (HttpException e)
    {
      verify(false);
    }

    connection.close();
  }

  /**
   * Verify response code for good update requests
   */
  public void verifyUpdateSuccess()
  {

    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    // Test instant update
    session.setMethod("GET");
    // The time value is read when the URI is built, so it matches the test machine's clock at that
    // moment.
    session.setURI("/time?update=true&time=" + System.currentTimeMillis());
    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (HttpException e)
    {
      verify(false);
    }

    // Test time zone update
    connection.close();
    // The zone update supplies zone ids, a UTC offset and full DST start and end rules in one
    // query. Only the OK status is checked, not the resulting zone.
    session.setURI("/time?update=true&bajaTzId=US/Michigan&tzId=US/Michigan&tzUtcOffset=-300&dstOffset=60&dstStartHour=2&dstStartMinute=0&dstStartMonth=2&dstStartDay=0&dstStartDayMode=-1&dstStartWeek=1&dstStartWeekDay=0&dstEndHour=2&dstEndMinute=0&dstEndMonth=10&dstEndDay=0&dstEndDayMode=-1&dstEndWeek=0&dstEndWeekDay=0");
    try
    {
      connection = session.connect();
      connection.checkOk();
      verify(true);
    }
    catch (HttpException e)
    {
      verify(false);
    }

    // Test instant update
    connection.close();
    // A second instant update follows the zone change with a freshly read clock value. This
    // connection is left open for cleanup().
    session.setURI("/time?update=true&time=" + System.currentTimeMillis());
    try
    {
      connection = session.connect();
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
    verifyXml();
    // Closes the setup connection before the update methods overwrite the connection field.
    connection.close();
    verifyUpdateFailure();
    verifyUpdateSuccess();
  }

}
