/*
 * Checks the XML report from the platform-info servlet. setup requests /platformInfo and parses
 * the body into xmlResponse. test() then checks the status, walks the document, closes the
 * connection and sends a second request with reset=true. The structure check needs a platformInfo
 * root with a fixed set of attributes, plus os, vm, nre, arch, model, cpu, physicalMemory,
 * filesystems and tzSupport children, each with its own required attributes. Only presence is
 * checked, never values, and each failure message names the missing piece.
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

public class PlatformInfoServletTest
  extends NiagaraDaemonTest
{

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  private HttpConnection connection;
  /**
   * Parsed root of the latest response. verifyReset overwrites it with the reset reply.
   */
  private XElem xmlResponse;
  
/////////////////////////////////////////////////////////////////
// Test Interface
/////////////////////////////////////////////////////////////////

  public void setup() throws Exception
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    s.setURI("/platformInfo");
    connection = s.connect();
    // Parsing happens in setup, so a malformed body makes setup throw instead of failing a verify
    // call.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
  }

  public void cleanup() throws Exception
  {
    connection.close();
  }
  
  /**
   * Adds a failure only on a non-OK status. The only exception handled is the HttpException from
   * checkOk.
   */
  public void verifySc()
  {
    try
    {
      connection.checkOk();
    }
    catch(HttpException e)
    {
      verify(false);
    }
  }
  
  public void verifyXml()
  {
    // Verify basic xml format
    verify(xmlResponse.name().equals("platformInfo"));
    // Every get here uses a null default, so a check fails only when the attribute is absent. For
    // example, maxStations="0" or installFlag="false" still passes.
    verify(xmlResponse.get("hostId", null) != null, "Host ID missing from Platform Info");
    verify(xmlResponse.get("brandId", null) != null, "Brand ID missing from Platform Info");
    verify(xmlResponse.get("arch", null) != null, "Arch missing from Platform Info");
    verify(xmlResponse.get("installFlag", null) != null, "Install flag missing from Platform Info");
    verify(xmlResponse.get("stripLineNumbers", null) != null, "Strip Line Numbers missing from Platform Info");
    verify(xmlResponse.get("maxStations", null) != null, "Max Stations missing from Platform Info");
    verify(xmlResponse.get("maxSedonaApps", null) != null, "Max Sedona Apps missing from Platform Info");
    verify(xmlResponse.get("maxRunningStations", null) != null, "Max Running Stations missing from Platform Info");
    verify(xmlResponse.get("maxRunningSedonaApps", null) != null, "Max Running Sedona Apps missing from Platform Info");
    verify(xmlResponse.get("allowStationRestart", null) != null, "Allow Station Restart missing from Platform Info");
    verify(xmlResponse.get("failureRebootLimit", null) != null, "Failure Reboot Limit missing from Platform Info");
    verify(xmlResponse.get("failureRebootLimitPeriod", null) != null, "Failure Reboot Limit Period missing from Platform Info");
    verify(xmlResponse.get("configDistFileName", null) != null, "Config Dist File Name missing from Platform Info");
    verify(xmlResponse.get("sedonaSupported", null) != null, "Sedona Supported missing from Platform Info");
    verify(xmlResponse.get("sedonaEnabled", null) != null, "Sedona Enabled missing from Platform Info");
    verify(xmlResponse.get("niagaraStationsEnabled", null) != null, "Niagara Stations Enabled missing from Platform Info");
    verify(xmlResponse.get("niagaraR2Supported", null) != null, "Niagara R2 Supported missing from Platform Info");
    verify(xmlResponse.get("niagaraR2Enabled", null) != null, "Niagara R2 Enabled missing from Platform Info");
    // Each child section follows the same pattern: the element must exist, and then its listed
    // attributes must exist.
    XElem oselem = xmlResponse.elem("os");
    verify(oselem != null, "OS Element is missing from Platform Info");
    verify(oselem.get("name", null) != null, "Name missing from OS Element");
    verify(oselem.get("desc", null) != null, "Description missing from OS Element");
    verify(oselem.get("version", null) != null, "Version missing from OS Element");
    // The vm element is checked for a description attribute, while os and nre are checked for
    // desc.
    XElem vmelem = xmlResponse.elem("vm");
    verify(vmelem != null, "VM Element is missing from Platform Info");
    verify(vmelem.get("name", null) != null, "Name missing from VM Element");
    verify(vmelem.get("description", null) != null, "Description missing from VM Element");
    verify(vmelem.get("version", null) != null, "Version missing from VM Element");
    XElem nreelem = xmlResponse.elem("nre");
    verify(nreelem != null, "NRE Element is missing from Platform Info");
    verify(nreelem.get("name", null) != null, "Name missing from NRE Element");
    verify(nreelem.get("desc", null) != null, "Desc missing from NRE Element");
    verify(nreelem.get("version", null) != null, "Version missing from NRE Element");
    XElem archelem = xmlResponse.elem("arch");
    verify(archelem != null, "Arch Element is missing from Platform Info");
    verify(archelem.get("name", null) != null, "Name missing from Arch Element");
    XElem modelelem = xmlResponse.elem("model");
    verify(modelelem != null, "Model Element is missing from Platform Info");
    verify(modelelem.get("name", null) != null, "Name missing from Model Element");
    XElem cpuelem = xmlResponse.elem("cpu");
    verify(cpuelem != null, "CPU Element is missing from Platform Info");
    // The CPU count and both utilization figures are checked only for presence, never for range.
    verify(cpuelem.get("nCpus", null) != null, "Number CPUs missing from CPU Element");
    verify(cpuelem.get("currentUtilization", null) != null, "Current Utilization missing from CPU Element");
    verify(cpuelem.get("overallUtilization", null) != null, "Overall Utilization missing from CPU Element");
    XElem memelem = xmlResponse.elem("physicalMemory");
    verify(memelem != null, "Physical Memory Element is missing from Platform Info");
    verify(memelem.get("freeBytes", null) != null, "Free Bytes is missing from Physical Memory Element");
    verify(memelem.get("totalBytes", null) != null, "Total Bytes is missing from Physical Memory Element");
    XElem fselem = xmlResponse.elem("filesystems");
    verify(fselem != null, "Filesystems Element is missing from Platform Info");
    // Every filesystem entry must carry all seven attributes below. A filesystems element with no
    // entries passes with nothing checked.
    XElem[] fses = fselem.elems("filesystem");
    XElem fs = null;
    for(int i=0;i<fses.length;i++)
    {
      fs = fses[i];
      verify(fs.get("name", null) != null, "Filesystem name missing from Filesystem Element");
      verify(fs.get("blockSize", null) != null, "Block Size missing from Filesystem Element");
      verify(fs.get("totalBytes", null) != null, "Total Bytes missing from Filesystem Element");
      verify(fs.get("freeBytes", null) != null, "Free Bytes missing from Filesystem Element");
      verify(fs.get("maxFileCount", null) != null, "Max File Count missing from Filesystem Element");
      verify(fs.get("currentFileCount", null) != null, "Current File Count missing from Filesystem Element");
      verify(fs.get("isFlash", null) != null, "Is Flash is missing from Filesystem Element");
    }
    XElem tzelem = xmlResponse.elem("tzSupport");
    verify(tzelem != null, "TZ Element is missing from Platform Info");
    // Of the tzSupport attributes, only dayMode is required.
    verify(tzelem.get("dayMode", null) != null, "Day mode missing from Time Zone Support Element");
  }
  
  public void verifyReset()
  {
    NiagaraDaemonClientSession s =
      NiagaraDaemonServletTestRunner.getSession();
    s.setMethod("GET");
    // The reset is sent as a plain GET. The reply must be OK and parse as XML, but its contents
    // are not inspected.
    s.setURI("/platformInfo?reset=true");
    
    try
    {
      connection = s.connect();
      // The body is parsed before checkOk, so a reply that is not XML fails even when the status
      // is OK.
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      connection.checkOk();
      verify(true);
    }
    catch(Exception e)
    {
      verify(false);
    }
  }


  public void test() throws NiagaraDaemonTestException
  {
    verifySc();
    verifyXml();
    // The setup connection is closed before verifyReset replaces the field. The reset connection
    // stays in the field for cleanup to close.
    connection.close();
    verifyReset();
  }

}
