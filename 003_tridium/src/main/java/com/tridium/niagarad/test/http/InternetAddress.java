package com.tridium.niagarad.test.http;

import com.tridium.niagarad.util.TextUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/*
 * InternetAddress
 *   A host and optional port, encoded as an authority string.
 */
public
  final class InternetAddress
{

  ////////////////////////////////////////////////////////
  //Constructor
  ////////////////////////////////////////////////////////

  public InternetAddress( String host, int port )
  {

    // A host containing a colon is taken as an IPv6 literal and wrapped in brackets, so that the
    // authority built below can still be split on its last colon. For example, "fe80::1" with port
    // 80 gives "[fe80::1]:80".
    if ( host.indexOf( ':' ) != -1 &&
       !host.startsWith( "[" )  &&
       !host.endsWith( "]" ))
      host = "[" + host + "]";

    // Only the host field is lower-cased. The authority below keeps the caller's case.
    this.host = TextUtil.toLowerCase(host);

    this.port = port;

    // A port of -1 means "no port" and leaves the authority as the bare host.
    this.authority = port == -1 ? host : host + ":" + port;
  }

  /**
   * Parses "host", "host:port", "[v6]" or "[v6]:port". The literal string "null" gives a null
   * host, which isNull() reports. Any failure, including a non-numeric port, is rethrown as
   * IllegalArgumentException.
   */
  public InternetAddress( String authority )
  {
    try
    {
      this.authority = authority;
      int lastid_colon, first_colon;

      if ( authority.equals("null"))
      {
        host = null;
        port = -1;
      }
      else
         // a colon may separate a port
        if ((lastid_colon = authority.lastIndexOf(':'))!=-1)
        {
           // a single colon is the host/port separator
          if ((first_colon = authority.indexOf(':')) == lastid_colon)
          {
            // A single colon can only be the host/port separator. For example, "Example:8080"
            // gives host "example" and port 8080.
            host = TextUtil.toLowerCase(authority.substring(0,first_colon));
            port = Integer.parseInt(authority.substring(first_colon+1));
          }
          else
          {
              int lastid_sq_bracket, first_sq_bracket;
              // More than one colon is only accepted when the host is bracketed. Otherwise the
              // port cannot be told apart from the address groups.
              if (((first_sq_bracket=authority.indexOf('['))<0) || ((lastid_sq_bracket=authority.lastIndexOf(']'))<0))
              {
                throw new IllegalArgumentException("Can't determine host from port for "+authority+", IPv6 Numeric Hosts need to be wrapped by '[' ']' ");
              }
              // The host keeps its brackets, matching what the host/port constructor stores.
              host = TextUtil.toLowerCase(authority.substring(0,lastid_sq_bracket+1));
              // check that the port ':' comes after the numeric host, and not inside it such that it's the port separator
              if (lastid_colon > lastid_sq_bracket)
              {
                // "[::1]:443": the last colon follows ']', so 443 is the port.
                port = Integer.parseInt(authority.substring(lastid_colon+1));
              }
              else
              {
                // With no port after ']', the bracket must end the string. Text such as "[::1]x"
                // is rejected.
                if (lastid_sq_bracket < (authority.length()-1))
                {
                  throw new IllegalArgumentException("Can't determine host from port for "+authority+", IPv6 Numeric Hosts need ':' after ']' to specify port");
                }
                port = -1;
              }
          }
        }
        else
        {
          host = TextUtil.toLowerCase(authority);
          port = -1;
        }
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException
        ("Invalid BInternetAddress: " + authority);
    }
  }

  //////////////////////////////////////////////////////////////////
  // Public
  //////////////////////////////////////////////////////////////////

  /**
   * Getter for authority string which is the encoded
   form.  If the port is -1, then this is the same as
   the host.  Otherwise the authority is "host:port".
  */
  public String getAuthority() { return authority; }

  /**
   * Getter for host portion of address.
   */
  public String getHost()
  {
    return host;

  }



  /**
   * Getter for port.  There is no default port so
   this method may return -1 if this address represents
   host only.
   @return an integer representing the port number for this host.
   */
  public int getPort() { return port; }

  /**
   * Get an InetAddress representing the host
   resolved via InetAddress.getByName.
   @return an InetAddress representing this.
   */
  public InetAddress getAddress()
    throws UnknownHostException
  {
    // Resolves the host, which may do a DNS lookup. A null host is passed through as is.
    return InetAddress.getByName(this.host);
  }


  /**
    * Make a URL with given protocol and file.
     */
  public URL getURL(String protocol, String file)
  {
    try
    {
      return new URL(protocol, host, port, file);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e.toString());
    }
  }


  /**
  * Return if this host/port is equivalent to
  the specified InetAddress/port.
  */
  public boolean equivalent(InetAddress addr, int port)
  {
    // Ports must match exactly; -1 only matches -1.
    if (this.port != port) return false;

    // A case-insensitive name match avoids a lookup. Only when it fails are both sides resolved
    // and compared.
    if (host.equalsIgnoreCase(addr.getHostName())) return true;

    try { return addr.equals(getAddress()); }
    catch (UnknownHostException e) { return false; }
  }

  /**
  * Return if this host/port is equivalent to
  the specified InternetAddress.
  */
  public boolean equivalent(InternetAddress that)
  {
    if (this.port != that.port) return false;
    if (this.host.equalsIgnoreCase(that.host)) return true;
    // Delegates with the other side's resolved address, so a name or literal form of the same host
    // still compares equal.
    try { return equivalent(that.getAddress(), that.port); }
    catch (UnknownHostException e) { return false; }
  }


  public boolean isNull() { return this.host == null; }


  public  int hashCode()
  {
    return host == null ? 0 : host.hashCode() * 31 + port;
  }

  public boolean equals(Object obj)
   {

     if (obj instanceof InternetAddress){
       InternetAddress that = (InternetAddress) obj;
       // Addresses with a null host are all equal to one another, whatever their port.
       if (this.host == null) return that.host == null;
       if (that.host == null) return false;
       if (this.port != that.port) return false;
       return this.host.equals(that.host);
     }
     else return false;
   }


  public void encode(DataOutput dataOutput)
         throws IOException
  {
    dataOutput.writeUTF(encodeToString());
  }


  public Object decode(DataInput dataInput)
         throws IOException
  {
    return decodeFromString(dataInput.readUTF());
  }


  public String encodeToString() { return authority; }

  public Object decodeFromString(String inString)
         throws IOException
  {
    // Parse errors are turned into IOException to suit the decode contract.
    try { return new InternetAddress(inString); }
    catch(IllegalArgumentException iae) { throw new IOException(iae.getMessage()); }
  }

  ////////////////////////////////////////////////////////
  //State
  ////////////////////////////////////////////////////////



  private String host;      // host portion in lower case
  private int port;         // port or -1
  private String authority;

}
