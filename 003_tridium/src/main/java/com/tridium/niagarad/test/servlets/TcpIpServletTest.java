/*
 * Checks the XML document that the daemon returns for a GET of /tcpip. setup() sends the request
 * through the runner's session and parses the body into xmlResponse before test() runs, and
 * cleanup() closes the connection. test() checks the HTTP status first, then walks the document. A
 * top-level flag decides whether domain, gateways and DNS host lists are read from the root
 * element or from each adapter. Per-adapter IPv6 and DHCP flags gate further checks, and every
 * check reports through verify with a message naming the field.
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

import sun.net.util.IPAddressUtil;

public class TcpIpServletTest
  extends NiagaraDaemonTest
{

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private HttpConnection connection;
  /**
   * Root element of the parsed /tcpip response. It is set once by setup() and only read by the
   * verify methods.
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
    // The session comes from the runner, and its method and URI are set here before connect() so
    // that the request targets /tcpip.
    NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

    session.setMethod("GET");
    session.setURI("/tcpip");
    connection = session.connect();
    // The body is parsed at once, so the stream is consumed before any check runs. The connection
    // itself stays open until cleanup().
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
      // A non-OK status shows up as an HttpException, which is recorded as a failed verify instead
      // of being propagated.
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
    // The root must be named tcpIpSettings and must carry a hostname attribute. The hostname value
    // is not inspected, so an empty string passes.
    verify(xmlResponse.name().equals("tcpIpSettings"), "XML returned root name is not correct (tcpIpSettings)");
    verify(xmlResponse.get("hostname", null) != null, "Invalid or missing hostname field in tcpIpSettings XML");

    // Check for boolean values
    verifyBoolean(xmlResponse, "niagaraUsesIpv6");
    verifyBoolean(xmlResponse, "isIPv6Readonly");
    verifyBoolean(xmlResponse, "usesAdapterLevelSettings");

    // The flag chooses where the network-wide fields live. False means domain, gateways and DNS
    // lists sit on the root element; true means each adapter carries its own copy, checked in the
    // adapter loop. The default of false only matters if the attribute is absent, which
    // verifyBoolean above already rejects.
    boolean usesAdapterLevel = xmlResponse.getb("usesAdapterLevelSettings", false);
    if (!usesAdapterLevel)
    {
      verify(xmlResponse.get("domain", null) != null, "Missing domain in host xml");

      String gateway = xmlResponse.get("defaultGateway", null);
      verify(gateway != null, "Missing default gateway in adapter host xml");
      // A blank gateway is accepted. Only a non-blank value has to be an IPv4 literal, so " "
      // passes while "gateway" fails.
      if (!gateway.trim().isEmpty())
        verify(IPAddressUtil.isIPv4LiteralAddress(gateway), "Default gateway in host xml is invalid");

      // The root IPv6 fields are optional as a group: when ipv6Address is absent, the prefix
      // length and the IPv6 gateway are not checked at all.
      String ipv6Address = xmlResponse.get("ipv6Address", null);
      if (ipv6Address != null)
      {
        if (!ipv6Address.trim().isEmpty())
          verify(IPAddressUtil.isIPv6LiteralAddress(ipv6Address), "IPv6 address in adapter host xml is invalid");

        String sub6 = null;
        // Once an ipv6Address attribute exists, the prefix length is required even if that address
        // is blank.
        verify((sub6 = xmlResponse.get("ipv6SubnetPrefixLength", null)) != null, "Missing ipv6SubnetPrefixLength in host xml");

        // The accepted range is 1 to 128 inclusive, so "64" passes while "0" or "129" fail. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException out of verifyXml
        // instead of producing a verify message.
        verify((Integer.valueOf(sub6).intValue() > 0) && (Integer.valueOf(sub6).intValue() <= 128),
               "Invalid ipv6SubnetPrefixLength in host xml");

        // This block is still inside the !usesAdapterLevel branch, so the condition holds whenever
        // it is reached. The root IPv6 gateway is therefore required whenever ipv6Address exists.
        if (!usesAdapterLevel)
        {
          String ipv6Gateway = xmlResponse.get("ipv6DefaultGateway", null);
          verify(ipv6Gateway != null, "Missing IPv6 default gateway in adapter host xml");
          if (!ipv6Gateway.trim().isEmpty())
            verify(IPAddressUtil.isIPv6LiteralAddress(ipv6Gateway), "IPv6 default gateway in host xml is invalid");
        }
      }

      XElem dnsHosts = xmlResponse.elem("dnsHosts");
      String limit = null;
      verify((limit = dnsHosts.get("limit", null)) != null, "Missing dns host limit in host xml");
      // geti reads limit as an int and compares it with the count from elems() with no name
      // filter. For example, limit 3 with two children passes and limit 3 with four children
      // fails.
      verify(dnsHosts.geti("limit") >= dnsHosts.elems().length, "Host elements exceed count in host xml");

      // Each dnsHost must carry an IPv4 literal. Unlike the gateway, a blank ipAddress gets no
      // exemption.
      XElem[] hosts = dnsHosts.elems("dnsHost");
      String ipAddress = null;
      for (int i = 0; i < hosts.length; i++)
      {
        verify((ipAddress = hosts[i].get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in host xml");
        verify(IPAddressUtil.isIPv4LiteralAddress(ipAddress), "IP address in dns host elem is invalid in host xml");
      }

      // At root level the IPv6 DNS list is checked only when the element exists. The adapter-level
      // list further down is read without such a presence test.
      XElem ipv6DnsHosts = xmlResponse.elem("ipv6DnsHosts");
      if (ipv6DnsHosts != null)
      {
        // The numeric limit is read before the presence check on the same attribute, and the count
        // comparison uses this parsed value.
        int limitNum6 = ipv6DnsHosts.geti("limit");
        verify((limit = ipv6DnsHosts.get("limit", null)) != null, "Missing ipv6 dns host limit in host xml");
        verify(limitNum6 >= ipv6DnsHosts.elems().length, "IPv6 Host elements exceed count in host xml");

        XElem[] hosts6 = ipv6DnsHosts.elems("ipv6DnsHost");
        String dnsIpv6Address = null;
        for (int i = 0; i < hosts6.length; i++)
        {
          verify((dnsIpv6Address = hosts6[i].get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in host xml");
          verify(IPAddressUtil.isIPv6LiteralAddress(dnsIpv6Address), "IPv6 address in dns host elem is invalid in host xml");
        }
      }
    }

    // Adapters are checked in both modes. An adapters element with no adapter children passes
    // without any per-adapter check.
    XElem[] adapters = xmlResponse.elem("adapters").elems("adapter");
    String id = null;
    String desc = null;
    boolean ip6enabled = false;
    for (int i = 0; i < adapters.length; i++)
    {
      XElem adapter = adapters[i];
      verify((id = adapter.get("id", null)) != null, "Missing id field in adapter xml");

      verifyBoolean(adapter, "enabled");

      verifyBoolean(adapter, "canDisable");

      verify((desc = adapter.get("desc", null)) != null, "Missing desc field in adapter " + id + " xml");

      verify(adapter.get("macAddress", null) != null, "Missing macAddress in adapter " + id + " xml");

      verifyBoolean(adapter, "ipv6Enabled");
      // ip6enabled is reassigned from each adapter's own attribute, so IPv6 checks for one adapter
      // never carry over to the next.
      ip6enabled = adapter.getb("ipv6Enabled", false);

      verifyBoolean(adapter, "canDisableIpv6");

      String ipAddr = null;
      verify((ipAddr = adapter.get("ipAddress", null)) != null, "Missing IP address in adapter " + id + " xml");
      // A blank IPv4 address and a blank subnet mask are allowed. Non-blank values, including the
      // mask, must be IPv4 literals.
      if (!ipAddr.trim().isEmpty())
        verify(IPAddressUtil.isIPv4LiteralAddress(ipAddr), "IP address in adapter " + id + " xml is invalid");

      String netmask = null;
      verify((netmask = adapter.get("subnetMask", null)) != null, "Missing subnet mask in adapter " + id + " xml");
      if (!netmask.trim().isEmpty())
        verify(IPAddressUtil.isIPv4LiteralAddress(netmask), "Subnet mask in adapter " + id + " xml is invalid");

      // Only in adapter-level mode must each adapter carry a domain and an IPv4 gateway; these
      // mirror the root-level checks.
      if (usesAdapterLevel)
      {
        verify(adapter.get("domain", null) != null, "Missing domain in adapter " + id + " xml");

        String gateway = adapter.get("defaultGateway", null);
        verify(gateway != null, "Missing default gateway in adapter " + id + " xml");
        if (!gateway.trim().isEmpty())
          verify(IPAddressUtil.isIPv4LiteralAddress(gateway), "Default gateway in adapter " + id + " xml is invalid");
      }

      // Unlike at the root, an adapter with IPv6 enabled must have an ipv6Address attribute. It
      // may be blank, but the prefix length is still required and must lie between 1 and 128.
      if (ip6enabled)
      {
        String ipAddr6 = null;
        verify((ipAddr6 = adapter.get("ipv6Address", null)) != null, "Missing IPv6 address in adapter " + id + " xml");
        if (!ipAddr6.trim().isEmpty())
          verify(IPAddressUtil.isIPv6LiteralAddress(ipAddr6), "IPv6 address in adapter " + id + " xml is invalid");

        String sub6 = null;
        verify((sub6 = adapter.get("ipv6SubnetPrefixLength", null)) != null, "Missing ipv6SubnetPrefixLength in adapter " + id + " xml");
        verify((Integer.valueOf(sub6).intValue() > 0) && (Integer.valueOf(sub6).intValue() <= 128), "Invalid ipv6SubnetPrefixLength in adapter " +
                                                                                                     id + " xml");

        if (usesAdapterLevel)
        {
          String ipv6Gateway = adapter.get("ipv6DefaultGateway", null);
          verify(ipv6Gateway != null, "Missing IPv6 default gateway in adapter " + id + " xml");
          if (!ipv6Gateway.trim().isEmpty())
            verify(IPAddressUtil.isIPv6LiteralAddress(ipv6Gateway), "IPv6 default gateway in adapter " + id + " xml is invalid");
        }
      }

      verifyBoolean(adapter, "canUseDhcp");

      verifyBoolean(adapter, "dhcpEnabled");
      // The DHCP host and lease attributes are required only when dhcpEnabled is true, and they
      // are tested for presence only, not for format.
      boolean dhcp = adapter.getb("dhcpEnabled", false);
      if (dhcp)
      {
        verify(adapter.get("dhcpHost", null) != null, "Missing dhcpHost in adapter " + id + " xml");

        verify(adapter.get("dhcpLeaseGranted", null) != null, "Missing dhcpLeaseGranted in adapter " + id + " xml");

        verify(adapter.get("dhcpLeaseExpires", null) != null, "Missing dhcpLeaseExpires in adapter " + id + " xml");

      }

      // The IPv6 DHCP flags are expected only on adapters with IPv6 enabled, so an adapter with
      // ipv6Enabled false may omit canUseIpv6Dhcp and ipv6DhcpEnabled.
      if (ip6enabled)
      {
        verifyBoolean(adapter, "canUseIpv6Dhcp");

        verifyBoolean(adapter, "ipv6DhcpEnabled");
        boolean dhcp6 = adapter.getb("ipv6DhcpEnabled", false);
        if (dhcp6)
        {
          verify(adapter.get("ipv6DhcpHost", null) != null, "Missing ipv6DhcpHost in adapter " + id + " xml");

          verify(adapter.get("ipv6DhcpLeaseGranted", null) != null, "Missing ipv6DhcpLeaseGranted in adapter " + id + " xml");

          verify(adapter.get("ipv6DhcpLeaseExpires", null) != null, "Missing ipv6DhcpLeaseExpires in adapter " + id + " xml");

        }
      }

      // The per-adapter DNS lists follow the same limit-versus-child-count rule as the root list.
      // The IPv6 list is read only when this adapter has IPv6 enabled.
      if (usesAdapterLevel)
      {
        XElem dnsHosts = adapter.elem("dnsHosts");
        String limit = null;
        verify((limit = dnsHosts.get("limit", null)) != null, "Missing dns host limit in adapter " + id + " xml");

        verify(dnsHosts.geti("limit") >= dnsHosts.elems().length, "Host elements exceed count in adapter " + id + " xml");

        XElem[] hosts = dnsHosts.elems("dnsHost");
        String ipAddress = null;
        for (int j = 0; j < hosts.length; j++)
        {
          verify((ipAddress = hosts[j].get("ipAddress", null)) != null, "Missing ipAddress in dns host elem in adapter " + id + " xml");

          verify(IPAddressUtil.isIPv4LiteralAddress(ipAddress), "IP address in dns host elem is " + "invalid in adapter " + id + " xml");

        }

        if (ip6enabled)
        {
          XElem ipv6DnsHosts = adapter.elem("ipv6DnsHosts");
          int limitNum6 = ipv6DnsHosts.geti("limit");
          verify((limit = ipv6DnsHosts.get("limit", null)) != null, "Missing ipv6 dns host limit in adapter " + id + " xml");

          verify(limitNum6 >= ipv6DnsHosts.elems().length, "IPv6 Host elements exceed count in adapter " + id + " xml");

          XElem[] hosts6 = ipv6DnsHosts.elems("ipv6DnsHost");
          String ipv6Address = null;
          for (int j = 0; j < hosts6.length; j++)
          {
            verify((ipv6Address = hosts6[j].get("ipv6Address", null)) != null, "Missing ipv6Address in dns host elem in adapter " + id + " xml");

            verify(IPAddressUtil.isIPv6LiteralAddress(ipv6Address), "IPv6 address in dns host elem is " + "invalid in adapter " + id + " xml");

          }
        }
      }
    }
  }

  /**
   * Verify boolean fields
   */
  public void verifyBoolean(XElem el,
                            String name)
  {
    // The check fails when the attribute is absent or is anything other than the exact lowercase
    // strings true and false, so "TRUE" or "1" fail. The element's name goes into the message.
    String value = el.get(name, null);
    verify(value != null, "Missing " + name + " field in " + el.name() + " XML");
    verify(value.equals("true") || value.equals("false"), "Invalid " + name + " field in " + el.name() + " XML");
  }

  /**
   * Invoke all test methods
   */
  public void test()
    throws NiagaraDaemonTestException
  {
    // The status is checked before the content, and both checks use the response that setup()
    // loaded.
    verifySc();
    verifyXml();
  }

}
