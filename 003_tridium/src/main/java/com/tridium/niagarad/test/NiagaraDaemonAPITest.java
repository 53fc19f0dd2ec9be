/*
 * Exercises the platform provider that setup obtains from the daemon. test() calls one run method
 * per area in a fixed order: file systems, time, performance, host information, logging, and
 * TCP/IP settings. Each result is checked through the inherited verify. Most checks only confirm
 * that a value is non-null, parses as a whole number, reads exactly "true" or "false", falls in a
 * range, or is an IPv4 or IPv6 literal. runTime changes the machine's time zone and clock, then
 * pauses so a person can watch. setup must run before test, because every run method reads the
 * provider field it assigns.
 */
package com.tridium.niagarad.test;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.File;
import java.util.Date;

import sun.net.util.IPAddressUtil;

/**
 * The base class supplies verify, which is called both with a condition alone and with a condition
 * and a message.
 */
public class NiagaraDaemonAPITest extends NiagaraDaemonTest
{
  /**
   * Assigned only in setup. It stays null until then, so calling a run method before setup throws
   * NullPointerException on the first provider call.
   */
  private IPlatformProvider platformProvider;

  /**
   * Checks each reported file system name against the provider's size, count and flash getters. It
   * then checks that known paths map back to the expected file system name.
   */
  public void runFileIO()
  {
    System.out.println("IPlatformProvider::getAllFileSystemNames()");
    System.out.println();

    String[] fileNames = platformProvider.getAllFileSystemNames();
    verify(fileNames != null, "getAllFileSystemNames returned null");
    verify(fileNames.length != 0, "getAllFileSystemNames return array of length zero");

    // The loop runs only for a non-null, non-empty array.
    if ((fileNames != null) && (fileNames.length > 0))
    {
      for(int i = 0; i < fileNames.length; i++)
      {
        String fileName = fileNames[i];
        verify(fileName != null, "getAllFileSystemNames returned null element for name");

        // A null entry is reported above and then skipped, so the provider is never asked about a
        // null name.
        if (fileName != null)
        {
          try
          {
            // Each value is turned into text and parsed back as a long. A NumberFormatException
            // means the text is not a whole number that fits in a long, and the catch below
            // reports it.
            Long.parseLong(String.valueOf(platformProvider.getFreeBytes(fileName)));
            Long.parseLong(String.valueOf(platformProvider.getTotalBytes(fileName)));
            Long.parseLong(String.valueOf(platformProvider.getBlockSize(fileName)));
            Long.parseLong(String.valueOf(platformProvider.getMaxFileCount(fileName)));
            Long.parseLong(String.valueOf(platformProvider.getCurrentFileCount(fileName)));
            // Reached only when all five values parsed.
            verify(true);
          }
          catch (NumberFormatException nfe)
          {
            verify(false, "NumberFormatException (" + nfe.getMessage() + ") while parsing filesytem attributes");
          }

          // isFlash is called once for each comparison. Its text form must be exactly "true" or
          // "false".
          verify(String.valueOf((platformProvider.isFlash(fileName))).equals("true") || String.valueOf((platformProvider.isFlash(fileName))).equals("false"));
        }
      }
    }

    System.out.println("IPlatformProvider::getFileSystemName()");
    System.out.println();

    // The two arrays are parallel: filePaths[i] must yield fileSystemNames[i]. For example, the
    // path starting with "E:\\" must map to "E:\\". Reordering one array without the other breaks
    // every check.
    String[] fileSystemNames = { "D:\\", "E:\\", "F:\\", "C:\\" };
    String[] filePaths = { "D:\\niagara\\r3dev\\fw\\plat\\niagarad\\src\\native\\include\\win32\\file",
                           "E:\\niagara\\r3dev\\fw\\plat\\niagarad\\src\\native\\include\\win32\\file",
                           "F:\\niagara\\r3dev\\fw\\plat\\niagarad\\src\\native\\include\\win32\\file",
                           "C:\\niagara\\r3dev\\fw\\plat\\niagarad\\src\\native\\include\\win32\\file" };

    // The loop length comes from filePaths, so fileSystemNames needs at least as many entries.
    for (int i = 0; i < filePaths.length; i++)
    {
      String fileSystemName = platformProvider.getFileSystemName(filePaths[i]);

      verify(fileSystemName != null, "getFileSystemName(" + filePaths[i] + ") returned null");
      verify(fileSystemName.equals(fileSystemNames[i]), "getFileSystem did not match expected: " + fileSystemNames[i]);
    }
  }

  /**
   * Reads the native time zone as XML and checks its structure. It then sets two named zones,
   * checks the DST support level, and moves the local clock before setting it back. After each
   * clock change it prints a prompt and sleeps five seconds so the result can be observed. Nothing
   * here reads the clock back to confirm it.
   */
  public void runTime()
  {
    System.out.println("IPlatformProvider::getCurrentNativeTimeZone()");

    // Test get current native time zone
    String timeZone = platformProvider.getCurrentNativeTimeZone();

    verify(timeZone != null, "getCurrentNativeTimeZone returned null");

    // Parse the resulting XML
    XElem timeZoneXML = null;

    try
    {
      // On a parse failure the exception is reported and timeZoneXML stays null, which skips every
      // structural check below.
      timeZoneXML = XParser.make(timeZone).parse();
    }
    catch (Exception e)
    {
      verify(false, "Exception (" + e.getMessage() + ") occured while processing time zone xml string");
    }

    if (timeZoneXML != null)
    {
      // The root element itself must be named zone.
      verify(timeZoneXML.name().equals("zone"), "Missing timeZone field in xml response");

      // Deeper checks of the time zone XML
      XElem zone = timeZoneXML.elem("zone");

      // The zone element is looked up as a child of the root. When elem yields null, all deeper
      // checks, including DST, are skipped.
      if (zone != null)
      {
        verify(zone.get("id", null) != null, "Missing zone id field in xml zone reponse");
        // -1 is the default passed to getl, so an absent utcOffset fails this check.
        verify(zone.getl("utcOffset", -1) != -1, "Missing or invalid utcOffset field in xml zone response");

        // dst is looked up on the root, not on the zone child. The DST block is optional, and its
        // checks run only when it exists.
        XElem dst = timeZoneXML.elem("dst");

        if (dst != null)
        {
          verify(dst.get("savings", null) != null, "Missing savings field in xml zone response");

          XElem start = dst.elem("start");
          XElem end = dst.elem("end");

          verify(start != null, "Missing start element in the xml zone response");
          verify(end != null, "Missing end element in the xml zone response");

          // start and end each need time, month, week and weekday attributes. Only their presence
          // is checked, not their values.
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

    // Test set native time zone (user checks the clock)
    System.out.println("IPlatformProvider::setNativeTimeZone(Australia/Sydney)");
    System.out.println();

    // The zone id is followed by sixteen integers in the provider's own argument order. The second
    // call below passes the same shape for another zone.
    platformProvider.setNativeTimeZone("Australia/Sydney", 600, 60, 2, 0, 9, 0, -1, 0, 0, 3, 0, 3, 0, -1, 0, 0);

    // Let the clock settle new time capability
    try { System.out.println("  Did it work? Look at clock...."); System.out.println(); Thread.sleep(5000); } catch (InterruptedException ie) {}

    // Set the time zone to America/New_York
    System.out.println("IPlatformProvider::setNativeTimeZone(America/New_York)");
    System.out.println();

    // This zone is the one in effect when runTime returns. The zone read earlier is not passed
    // back to the provider.
    platformProvider.setNativeTimeZone("America/New_York", -300, 60, 2, 0, 2, 0, -1, 1, 0, 2, 0, 10, 0, -1, 0, 0);

    // Test get native DST support level
    System.out.println("IPlatformProvider::getNativeDSTSupportLevel()");
    System.out.println();

    int dstSupportLevel = platformProvider.getNativeDSTSupportLevel();

    // Levels 0 through 3 fall through to one passing verify. Any other level, such as 4 or -1,
    // fails with the level in the message.
    switch (dstSupportLevel)
    {
      case 0:
      case 1:
      case 2:
      case 3:

        verify(true);

        break;

      default:
        verify(false, "Invalid DST Support level " + dstSupportLevel);
    }

    System.out.println();

    // Test set local time
    long cmillis = System.currentTimeMillis();

    System.out.println("IPlatformProvider::setLocalTime(2011, 4, 24, 13, 30, 0)");
    System.out.println();

    // cmillis is captured before the clock moves, so setSystemTime below can put back the
    // wall-clock value from that moment.
    platformProvider.setLocalTime(2011, 4, 24, 13, 30, 0);

    // Let the clock settle new time capability
    try { System.out.println("  Did it work? Look at clock...."); System.out.println(); Thread.sleep(5000); } catch (InterruptedException ie) {}

    // Revert back to current system time
    System.out.println("IPlatformProvider::setSystemTime(" + cmillis + " = " + new Date(cmillis) + ")");

    // Restores the millisecond value captured before setLocalTime, not the time at this moment.
    platformProvider.setSystemTime(cmillis);

    System.out.println();
  }

  /**
   * Checks that the CPU count and both memory byte counts render as whole numbers. It then samples
   * current and overall CPU utilization twice each, one second apart, and requires every sample to
   * lie in -1 to 100 inclusive.
   */
  public void runPerformance()
  {
    System.out.println("IPlatformProvider::getNumberCPUS()");
    System.out.println();

    try
    {
      // Unlike the other parses in this method, a failure here is reported without a message.
      Integer.parseInt(String.valueOf(platformProvider.getNumberCPUs()));
    }
    catch (NumberFormatException nfe)
    {
      verify(false);
    }

    System.out.println("IPlatformProvider::getFreePhysicalMemoryBytes()");
    System.out.println();

    try
    {
      Long.parseLong(String.valueOf(platformProvider.getFreePhysicalMemoryBytes()));
    }
    catch (NumberFormatException nfe)
    {
      verify(false, "Error (" + nfe.getMessage() + ") occured while parsing getFreePhysicalMemoryBytes");
    }

    System.out.println("IPlatformProvider::getTotalPhysicalMemoryBytes()");
    System.out.println();

    try
    {
      Long.parseLong(String.valueOf(platformProvider.getTotalPhysicalMemoryBytes()));
    }
    catch (NumberFormatException nfe)
    {
      verify(false, "Error (" + nfe.getMessage() + ") occured while parsing getTotalPhysicalMemoryBytes");
    }

    System.out.println("IPlatformProvider::getCurrentCPUUtilization()");
    System.out.println();

    int utilization = platformProvider.getCurrentCPUUtilization();

    // The accepted range is -1 to 100 inclusive. For example, 0, 100 and -1 pass, while 101 and -2
    // fail.
    if ((utilization > 100) || (utilization < -1))
    {
      verify(false, "Invalid cpuUtiliziation value: " + utilization);
    }

    // Sleeps one second so the second reading is taken at a later moment. An interruption is
    // ignored and simply shortens the pause.
    try { Thread.sleep(1000); } catch (InterruptedException ie) {}

    utilization = platformProvider.getCurrentCPUUtilization();

    if ((utilization > 100) || (utilization < -1))
    {
      verify(false, "Invalid cpuUtiliziation value: " + utilization);
    }

    System.out.println("IPlatformProvider::getOveralCPUUtilization()");
    System.out.println();

    // The overall reading uses the same -1 to 100 rule as the current reading.
    utilization = platformProvider.getOverallCPUUtilization();

    if ((utilization > 100) || (utilization < -1))
    {
      verify(false, "Invalid overallUtiliziation value: " + utilization);
    }

    try { Thread.sleep(1000); } catch (InterruptedException ie) {}

    utilization = platformProvider.getOverallCPUUtilization();

    if ((utilization > 100) || (utilization < -1))
    {
      verify(false, "Invalid overallUtiliziation value: " + utilization);
    }
  }

  /**
   * Prints the host id, host model, home directory, tick count and nano count. Only the home
   * directory's existence and the two counts being positive are checked.
   */
  public void runNre()
  {
    System.out.println("IPlatformProvider::getHostID()");
    System.out.println();

    System.out.println("  " + platformProvider.getHostID());
    System.out.println();

    System.out.println("IPlatformProvider::getHostModel()");
    System.out.println();

    System.out.println("  " + platformProvider.getHostModel());
    System.out.println();

    System.out.println("IPlatformProvider::getBajaHome()");
    System.out.println();

    System.out.println("  " + platformProvider.getBajaHome());
    System.out.println();

    // getBajaHome is called again here. The check is that a file or directory exists at that path.
    File f = new File(platformProvider.getBajaHome());
    verify(f.exists(), "getBajaHome reports non-existant file");

    System.out.println("IPlatformProvider::getTickCount()");
    System.out.println();

    System.out.println("  " + platformProvider.getTickCount());
    System.out.println();

    // The message uses this value, but the comparison below makes a separate getTickCount call.
    long ticks = platformProvider.getTickCount();
    verify(platformProvider.getTickCount() > 0, "Invalid tick count: " + ticks);

    System.out.println("IPlatformProvider::getNanoCount()");
    System.out.println();

    System.out.println("  " + platformProvider.getNanoCount());
    System.out.println();

    // The nano count works like the tick count: one call feeds the message, and another call feeds
    // the comparison.
    long nanos = platformProvider.getNanoCount();
    verify(platformProvider.getNanoCount() > 0, "Invalid nanos count: " + nanos);
  }

  /**
   * Turns on system logging, sets the filter level to 0, and writes one message at each level from
   * 0 to 3. It then reads the provider's last error message, which must not be null.
   */
  public void runError()
  {
    System.out.println("IPlatformProvider::enableSystemLogging()");
    System.out.println();

    // The log calls run only when enableSystemLogging reports success.
    if (platformProvider.enableSystemLogging())
    {
      System.out.println("  SUCCESS!");
      System.out.println();

      platformProvider.setLogFilterLevel(0);

      platformProvider.log(0, "This is a system log message (0)");
      platformProvider.log(1, "This is a system log message (1)");
      platformProvider.log(2, "This is a system log message (2)");
      platformProvider.log(3, "This is a system log message (3)");
    }
    else
    {
      System.err.println("  FAILED!");
      // Ends the whole JVM with status 3, so runTcpip, the later run methods and cleanup never
      // run.
      System.exit(3);
    }

    System.out.println("IPlatformProvider::getLastErrorMessage()");
    System.out.println();

    System.out.println("  " + platformProvider.getLastErrorMessage());
    System.out.println();

    // getLastErrorMessage is called a second time for this check, separate from the printed call.
    verify(platformProvider.getLastErrorMessage() != null, "Invalid error message returned (null)");
  }

  public void runAuth()
  {
  }

  public void runWatchdog()
  {
  }

  /**
   * Checks the host TCP/IP settings XML, then every adapter element nested inside it. It then
   * fetches and checks each adapter's own XML, by name. The host's usesAdapterLevelSettings flag
   * decides where the domain, gateways and DNS lists must appear: on the host or on each adapter.
   * A parse failure at either stage is reported and ends the method.
   */
  public void runTcpip()
  {
    System.out.println("IPlatformProvider::getHostSettingsXML()");
    System.out.println();

    // This result is only null-checked. The string that gets parsed comes from a second call
    // below.
    verify(platformProvider.getHostSettingsXML() != null, "null returned for getHostSettingsXML");

    XElem hostXML = null;

    // Verify XML is well formed
    try
    {
      hostXML = XParser.make(platformProvider.getHostSettingsXML()).parse();
    }
    catch (Exception e)
    {
      verify(false, "Exception (" + e.getMessage() + ") occured while attempting to parse host settings xml");

      // Returns here because hostXML is null and every following check reads it.
      return;
    }

    // The root element must be named tcpIpSettings.
    verify(hostXML.name().equals("tcpIpSettings"), "XML returned root name is not correct (tcpIpSettings)");

    // Verify host based required fields
    verify(hostXML.get("hostname", null) != null, "Invalid or missing hostname field in tcpIpSettings XML");

    // Each of these three flags must be present and read exactly "true" or "false".
    verifyBoolean(hostXML, "niagaraUsesIpv6");
    verifyBoolean(hostXML, "isIPv6Readonly");
    verifyBoolean(hostXML, "usesAdapterLevelSettings");

    // How host level and adapter settings are interpreted depends upon the global
    // usesAdapterLevelSettings flag
    boolean usesAdapterLevelSettings = hostXML.getb("usesAdapterLevelSettings", false);

    // Verify presence of additional required fields
    if (!usesAdapterLevelSettings)
    {
      // Verify required host fields
      verify(hostXML.get("domain", null) != null, "Missing domain in host xml");

      String address;

      // In host-level mode the host carries the IPv4 default gateway. A blank value such as "" or
      // "  " passes. Only a non-blank value must be an IPv4 literal, so "abc" fails.
      verify((address = hostXML.get("defaultGateway", null)) != null, "Missing default gateway in adapter host xml");

      if (!address.trim().isEmpty())
      {
        verify(IPAddressUtil.isIPv4LiteralAddress(address), "Default gateway in host xml is invalid");
      }

      // The host IPv6 address is optional. When it is present, a prefix length and an IPv6 default
      // gateway are also required.
      if ((address = hostXML.get("ipv6Address", null)) != null)
      {
        if (!address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 address in adapter host xml is invalid");
        }

        String prefixLength;

        verify((prefixLength = hostXML.get("ipv6SubnetPrefixLength", null)) != null, "Missing ipv6SubnetPrefixLength in host xml");
        // The prefix must parse as an integer from 1 to 128, so 64 passes and 0 or 129 fail. Text
        // that is not a number throws NumberFormatException, which nothing here catches, so the
        // exception leaves runTcpip and test.
        verify((Integer.valueOf(prefixLength).intValue() > 0) && (Integer.valueOf(prefixLength).intValue() <= 128), "Invalid ipv6SubnetPrefixLength in host xml");

        if (!usesAdapterLevelSettings) // *** Belongs to the host
        {
          // A blank IPv6 gateway is accepted. A non-blank one must be an IPv6 literal.
          verify((address = hostXML.get("ipv6DefaultGateway", null)) != null, "Missing IPv6 default gateway in adapter host xml");

          if (!address.trim().isEmpty())
          {
            verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 default gateway in host xml is invalid");
          }
        }
      }

      // Verify required host dns host fields
      XElem dnsHosts = hostXML.elem("dnsHosts");
      int limit = 0;

      // dnsHosts must carry a limit attribute that is at least the number of all its child
      // elements. For example, a limit of 3 with two children passes, and with four children
      // fails.
      verify(dnsHosts.get("limit", null) != null, "Missing dns host limit in host xml");
      verify(dnsHosts.geti("limit") >= dnsHosts.elems().length, "Host elements exceed count in host xml");

      // Only dnsHost children are examined. Each needs an ipAddress that is an IPv4 literal, and a
      // blank address is not exempt here, so "" fails.
      XElem[] dhosts = dnsHosts.elems("dnsHost");

      for (int i = 0; i < dhosts.length; i++)
      {
        verify((address = dhosts[i].get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in host xml");
        verify(IPAddressUtil.isIPv4LiteralAddress(address), "IP address in dns host elem is invalid in host xml");
      }

      XElem ipv6DnsHosts;

      // *** IPv6 host specific stuff
      if ((ipv6DnsHosts = hostXML.elem("ipv6DnsHosts")) != null)
      {
        // The IPv6 DNS list is optional at host level. When present, it follows the same limit
        // rule and needs an IPv6 literal in each ipv6DnsHost.
        limit = ipv6DnsHosts.geti("limit");

        verify(ipv6DnsHosts.get("limit", null) != null, "Missing ipv6 dns host limit in host xml");
        verify(limit >= ipv6DnsHosts.elems().length, "IPv6 Host elements exceed count in host xml");

        XElem[] ipv6Hosts = ipv6DnsHosts.elems("ipv6DnsHost");

        for (int i = 0; i < ipv6Hosts.length; i++)
        {
          verify((address = ipv6Hosts[i].get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in host xml");
          verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 address in dns host elem is invalid in host xml");
        }
      }
    }

    // The adapters element is read from the host XML in both modes. Every adapter child is checked
    // the same way.
    XElem adaptersXML = hostXML.elem("adapters");
    XElem[] adapterXMLs = adaptersXML.elems("adapter");
    // id and address are shared by both adapter loops. id labels the failure messages.
    String id = null, address = null;

    for (int i = 0; i < adapterXMLs.length; i++)
    {
      XElem adapter = adapterXMLs[i];

      // A missing id is reported, and the later messages for that adapter then read "adapter
      // null".
      verify((id = adapter.get("id", null)) != null, "Missing id field in adapter xml");

      verifyBoolean(adapter, "enabled");
      verifyBoolean(adapter, "canDisable");

      verify(adapter.get("desc", null) != null, "Missing desc field in adapter " + id + " xml");
      verify(adapter.get("macAddress", null) != null, "Missing macAddress in adapter " + id + " xml");

      verifyBoolean(adapter, "ipv6Enabled");

      // Read after its format is checked. It decides whether the IPv6 address, prefix and IPv6
      // DHCP checks below apply.
      boolean ipv6Enabled = adapter.getb("ipv6Enabled", false);

      verifyBoolean(adapter, "canDisableIpv6");

      // The IPv4 address and subnet mask must be present. Each may be blank; otherwise it must be
      // an IPv4 literal.
      verify((address = adapter.get("ipAddress", null)) != null, "Missing IP address in adapter " + id + " xml");

      if (!address.trim().isEmpty())
      {
        verify(IPAddressUtil.isIPv4LiteralAddress(address), "IP address in adapter " + id + " xml is invalid");
      }

      verify((address = adapter.get("subnetMask", null)) != null, "Missing subnet mask in adapter " + id + " xml");

      if (!address.trim().isEmpty())
      {
        verify(IPAddressUtil.isIPv4LiteralAddress(address), "Subnet mask in adapter " + id + " xml is invalid");
      }

      // In adapter-level mode the domain and IPv4 gateway live on each adapter rather than on the
      // host.
      if (usesAdapterLevelSettings)
      {
        verify(adapter.get("domain", null) != null, "Missing domain in adapter " + id + " xml");

        verify((address = adapter.get("defaultGateway", null)) != null, "Missing default gateway in adapter " + id + " xml");

        if (!address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIPv4LiteralAddress(address), "Default gateway in adapter " + id + " xml is invalid");
        }
      }

      // An IPv6-enabled adapter needs an IPv6 address and a 1 to 128 prefix. In adapter-level mode
      // it also needs an IPv6 gateway.
      if (ipv6Enabled)
      {
        verify((address = adapter.get("ipv6Address", null)) != null, "Missing IPv6 address in adapter " + id + " xml");

        if (!address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 address in adapter " + id + " xml is invalid");
        }

        String prefixLength;

        verify((prefixLength = adapter.get("ipv6SubnetPrefixLength", null)) != null, "Missing ipv6SubnetPrefixLength in adapter " + id + " xml");
        verify((Integer.valueOf(prefixLength).intValue() > 0) && (Integer.valueOf(prefixLength).intValue() <= 128), "Invalid ipv6SubnetPrefixLength in adapter " + id + " xml");

        if (usesAdapterLevelSettings)
        {
          verify((address = adapter.get("ipv6DefaultGateway", null)) != null, "Missing IPv6 default gateway in adapter " + id + " xml");

          if (!address.trim().isEmpty())
          {
            verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 default gateway in adapter " + id + " xml is invalid");
          }
        }
      }

      verifyBoolean(adapter, "canUseDhcp");

      verifyBoolean(adapter, "dhcpEnabled");

      // The DHCP host and lease fields are required only when dhcpEnabled reads as true, and only
      // their presence is checked.
      if (adapter.getb("dhcpEnabled", false))
      {
        verify(adapter.get("dhcpHost", null) != null, "Missing dhcpHost in adapter " + id + " xml");
        verify(adapter.get("dhcpLeaseGranted", null) != null, "Missing dhcpLeaseGranted in adapter " + id + " xml");
        verify(adapter.get("dhcpLeaseExpires", null) != null, "Missing dhcpLeaseExpires in adapter " + id + " xml");
      }

      // The IPv6 DHCP flags are checked only for IPv6-enabled adapters.
      if (ipv6Enabled)
      {
        verifyBoolean(adapter, "canUseIpv6Dhcp");
        verifyBoolean(adapter, "ipv6DhcpEnabled");

        if (adapter.getb("ipv6DhcpEnabled", false))
        {
          verify(adapter.get("ipv6DhcpHost", null) != null, "Missing ipv6DhcpHost in adapter " + id + " xml");
          verify(adapter.get("ipv6DhcpLeaseGranted", null) != null, "Missing ipv6DhcpLeaseGranted in adapter " + id + " xml");
          verify(adapter.get("ipv6DhcpLeaseExpires", null) != null, "Missing ipv6DhcpLeaseExpires in adapter " + id + " xml");
        }
      }

      // Adapter level dns hosts
      if (usesAdapterLevelSettings)
      {
        // Adapter-level DNS lists follow the same limit and IPv4 literal rules as the host-level
        // list.
        XElem dnsHosts = adapter.elem("dnsHosts");
        int limit = 0;

        verify(dnsHosts.get("limit", null) != null, "Missing dns host limit in adapter " + id + " xml");
        verify(dnsHosts.geti("limit") >= dnsHosts.elems().length, "Host elements exceed count in adapter " + id + " xml");

        XElem[] hosts = dnsHosts.elems("dnsHost");

        for (int j = 0; j < hosts.length; j++)
        {
          verify((address = hosts[j].get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in adapter " + id + " xml");
          verify(IPAddressUtil.isIPv4LiteralAddress(address), "IP address in dns host elem is invalid in adapter " + id + " xml");
        }

        // *** IPv6 adapter specific stuff
        if (ipv6Enabled)
        {
          // Here, unlike at host level, there is no presence test before reading the limit. An
          // IPv6-enabled adapter in adapter-level mode is expected to carry ipv6DnsHosts.
          XElem ipv6DnsHosts = adapter.elem("ipv6DnsHosts");

          limit = ipv6DnsHosts.geti("limit");

          verify(ipv6DnsHosts.get("limit", null) != null, "Missing ipv6 dns host limit in adapter " + id + " xml");
          verify(limit >= ipv6DnsHosts.elems().length, "IPv6 Host elements exceed count in adapter " + id + " xml");

          XElem[] ipv6Hosts = ipv6DnsHosts.elems("ipv6DnsHost");

          for (int j = 0; j < ipv6Hosts.length; j++)
          {
            verify((address = ipv6Hosts[j].get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in adapter " + id + " xml");
            verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 address in dns host elem is invalid in adapter " + id + " xml");
          }
        }
      }
    }

    System.out.println("IPlatformProvider::getHostFileName()");
    System.out.println();

    // Only checks that a host file name is returned.
    verify(platformProvider.getHostFileName() != null, "null returned for getHostFileName");

    System.out.println("IPlatformProvider::getAdapterNames()");
    System.out.println();

    // Each name drives a second pass: the adapter's XML is fetched with getAdapterSettingsXML,
    // parsed, and given the same checks as the embedded adapters. The mode still comes from the
    // host's usesAdapterLevelSettings flag.
    String[] adapterNames = platformProvider.getAdapterNames();

    verify(adapterNames != null, "null adapter list returned for getAdapterNames()");

    if (adapterNames != null)
    {
      for (int i = 0; i < adapterNames.length; i++)
      {
        verify(adapterNames[i] != null, "Invalid (null) adapter name returned in getAdapterNames");

        XElem adapterXML = null;

        // Verify XML is well formed
        try
        {
          adapterXML = XParser.make(platformProvider.getAdapterSettingsXML(adapterNames[i])).parse();
        }
        catch (Exception e)
        {
          verify(false, "Exception (" + e.getMessage() + ") occured while attempting to parse host settings xml");

          // Returning on a parse failure also skips every remaining adapter name.
          return;
        }

        XElem dnsHosts = null;
        int limit = 0;

        // id now comes from this adapter's own XML, not the name used to fetch it.
        verify((id = adapterXML.get("id", null)) != null, "Missing id field in adapter xml");

        verifyBoolean(adapterXML, "enabled");
        verifyBoolean(adapterXML, "canDisable");

        verify(adapterXML.get("desc", null) != null, "Missing desc field in adapter " + id + " xml");
        verify(adapterXML.get("macAddress", null) != null, "Missing macAddress in adapter " + id + " xml");

        verifyBoolean(adapterXML, "ipv6Enabled");

        boolean ipv6Enabled = adapterXML.getb("ipv6Enabled", false);

        verifyBoolean(adapterXML, "canDisableIpv6");

        verify((address = adapterXML.get("ipAddress", null)) != null, "Missing IP address in adapter " + id + " xml");

        if (!address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIPv4LiteralAddress(address), "IP address in adapter " + id + " xml is invalid");
        }

        verify((address = adapterXML.get("subnetMask", null)) != null, "Missing subnet mask in adapter " + id + " xml");

        if (!address.trim().isEmpty())
        {
          verify(IPAddressUtil.isIPv4LiteralAddress(address), "Subnet mask in adapter " + id + " xml is invalid");
        }

        // The same host-level flag chooses the adapter-level domain and gateway checks for the
        // standalone adapter XML.
        if (usesAdapterLevelSettings)
        {
          verify(adapterXML.get("domain", null) != null, "Missing domain in adapter " + id + " xml");

          verify((address = adapterXML.get("defaultGateway", null)) != null, "Missing default gateway in adapter " + id + " xml");

          if (!address.trim().isEmpty())
          {
            verify(IPAddressUtil.isIPv4LiteralAddress(address), "Default gateway in adapter " + id + " xml is invalid");
          }
        }

        if (ipv6Enabled)
        {
          verify((address = adapterXML.get("ipv6Address", null)) != null, "Missing IPv6 address in adapter " + id + " xml");

          if (!address.trim().isEmpty())
          {
            verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 address in adapter " + id + " xml is invalid");
          }

          String prefixLength;

          verify((prefixLength = adapterXML.get("ipv6SubnetPrefixLength", null)) != null, "Missing ipv6SubnetPrefixLength in adapter " + id + " xml");
          verify((Integer.valueOf(prefixLength).intValue() > 0) && (Integer.valueOf(prefixLength).intValue() <= 128), "Invalid ipv6SubnetPrefixLength in adapter " + id + " xml");

          if (usesAdapterLevelSettings)
          {
            verify((address = adapterXML.get("ipv6DefaultGateway", null)) != null, "Missing IPv6 default gateway in adapter " + id + " xml");

            if (!address.trim().isEmpty())
            {
              verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 default gateway in adapter " + id + " xml is invalid");
            }
          }
        }

        verifyBoolean(adapterXML, "canUseDhcp");

        verifyBoolean(adapterXML, "dhcpEnabled");

        if (adapterXML.getb("dhcpEnabled", false))
        {
          verify(adapterXML.get("dhcpHost", null) != null, "Missing dhcpHost in adapter " + id + " xml");
          verify(adapterXML.get("dhcpLeaseGranted", null) != null, "Missing dhcpLeaseGranted in adapter " + id + " xml");
          verify(adapterXML.get("dhcpLeaseExpires", null) != null, "Missing dhcpLeaseExpires in adapter " + id + " xml");
        }

        if (ipv6Enabled)
        {
          verifyBoolean(adapterXML, "canUseIpv6Dhcp");
          verifyBoolean(adapterXML, "ipv6DhcpEnabled");

          if (adapterXML.getb("ipv6DhcpEnabled", false))
          {
            verify(adapterXML.get("ipv6DhcpHost", null) != null, "Missing ipv6DhcpHost in adapter " + id + " xml");
            verify(adapterXML.get("ipv6DhcpLeaseGranted", null) != null, "Missing ipv6DhcpLeaseGranted in adapter " + id + " xml");
            verify(adapterXML.get("ipv6DhcpLeaseExpires", null) != null, "Missing ipv6DhcpLeaseExpires in adapter " + id + " xml");
          }
        }

        // Adapter level dns hosts
        if (usesAdapterLevelSettings)
        {
          // Same limit and IPv4 rules as the embedded adapter DNS list above.
          dnsHosts = adapterXML.elem("dnsHosts");

          verify(dnsHosts.get("limit", null) != null, "Missing dns host limit in adapter " + id + " xml");
          verify(dnsHosts.geti("limit") >= dnsHosts.elems().length, "Host elements exceed count in adapter " + id + " xml");

          XElem[] hosts = dnsHosts.elems("dnsHost");

          for (int j = 0; j < hosts.length; j++)
          {
            verify((address = hosts[j].get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in adapter " + id + " xml");
            verify(IPAddressUtil.isIPv4LiteralAddress(address), "IP address in dns host elem is invalid in adapter " + id + " xml");
          }

          // *** IPv6 adapter specific stuff
          if (ipv6Enabled)
          {
            // As with the embedded adapters, ipv6DnsHosts is read without a presence test.
            XElem ipv6DnsHosts = adapterXML.elem("ipv6DnsHosts");

            limit = ipv6DnsHosts.geti("limit");

            verify(ipv6DnsHosts.get("limit", null) != null, "Missing ipv6 dns host limit in adapter " + id + " xml");
            verify(limit >= ipv6DnsHosts.elems().length, "IPv6 Host elements exceed count in adapter " + id + " xml");

            XElem[] ipv6Hosts = ipv6DnsHosts.elems("ipv6DnsHost");

            for (int j = 0; j < ipv6Hosts.length; j++)
            {
              verify((address = ipv6Hosts[j].get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in adapter " + id + " xml");
              verify(IPAddressUtil.isIPv6LiteralAddress(address), "IPv6 address in dns host elem is invalid in adapter " + id + " xml");
            }
          }
        }
      }
    }
  }

  public void runReboot()
  {
  }

  /**
   * Requires attribute key on xml to be present and exactly "true" or "false". The match is
   * case-sensitive, so "True" or "1" fails. The element name goes into the message to show where
   * the failure came from.
   */
  public void verifyBoolean(XElem xml, String key)
  {
    String value = xml.get(key, null);

    verify(value != null, "Missing " + key + " field in " + xml.name() + " XML");
    verify(value.equals("true") || value.equals("false"), "Invalid " + key + " field in " + xml.name() + " XML");
  }

  // Test methods

  public void test()
  {
    // The steps run in this order. runTime leaves the clock and zone changed, and runError can end
    // the process before runTcpip.
    runFileIO();
    runTime();
    runPerformance();
    runNre();
    runError();
    runAuth();
    runWatchdog();
    runTcpip();
    runReboot();
  }

  // Setup and cleanup methods

  public void setup() throws Exception
  {
    // Every run method reads this provider, so setup must complete before test.
    this.platformProvider = NiagaraDaemon.getPlatformProvider();
  }

  public void cleanup() throws Exception
  {
  }
}
