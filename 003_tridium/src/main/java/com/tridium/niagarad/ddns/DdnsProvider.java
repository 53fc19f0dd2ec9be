/*
 * Wraps one native ddns provider library. load brings the library in, and the native methods give
 * its interface version, display name, config template and address update. getConfigTemplate turns
 * the library's template string into XML, and updateAddress serializes the config back into a
 * string for the native call.
 */
package com.tridium.niagarad.ddns;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

public class DdnsProvider
{
  public DdnsProvider( String name ) { this.name = name; }
  public String getName() { return name; }

  public void load()
  {
    // loadLibrary maps the name for each platform, so ddns_foo resolves to ddns_foo.dll on Windows
    // and libddns_foo.so on Unix, matching the patterns getProviders scans for.
    System.loadLibrary( DdnsAgent.DDNS_LIB_HEAD_PATTERN_WIN + name );
  }

  public int getIfMajorVersion() { return getIfMajorVersion0(); }
  public int getIfMinorVersion() { return getIfMinorVersion0(); }
  public String getDisplayName() { return getDisplayName0(); }

  public XElem getConfigTemplate()
  {
    XElem templateXml = null;

    String cfgTemplate = getConfigTemplate0();
    if( cfgTemplate != null )
    {
      try
      {
        XParser parser = XParser.make( cfgTemplate );
        templateXml = parser.parse();
      }
      catch( Exception e ) { templateXml = null; }
    }

    // When the library gives no template, or the template fails to parse, a default ddns element
    // is built with this provider's name, mode disabled and a provider object graph.
    if( templateXml == null )
    {
      templateXml = new XElem( "ddns" );
      
      templateXml.addAttr( "provider", getName() );
      templateXml.addAttr( "mode", "disabled" );

      XElem objectGraph = new XElem( "bajaObjectGraph" );
      objectGraph.addAttr( "version", "1.0" );

      templateXml.addContent( objectGraph );

      DdnsBogHelper.addBogElement( objectGraph, "provider", "t", "d:DdnsProvider", "d=platDdns",
          null, null );
    }

    return templateXml;
  }

  public int updateAddress( int clientType, boolean refresh, String address, XElem cfg )
  {
    ByteBuffer buf = new ByteBuffer();
    try
    {
      XWriter writer = new XWriter( buf.getOutputStream() );
      cfg.write( writer );
      writer.flush();
      writer.close();
      
      // The config reaches native code as serialized XML text; any exception becomes DDNS_FAILURE.
      return updateAddress0( clientType, refresh, address, new String( buf.toByteArray() ) );
    }
    catch( Exception e ) { return DdnsAgent.DDNS_FAILURE; }
  }
  
  protected static native int getIfMajorVersion0();
  protected static native int getIfMinorVersion0();
  protected static native String getDisplayName0();
  protected static native String getConfigTemplate0();
  protected static native int updateAddress0( int client, boolean refresh, String addr,
      String cfg );

  private String name = null;

  public static final int DDNS_LOADED_PROVIDERS_MAX = 20;
  /**
   * Ethernet updates take their address from the adapter or intranet mode; manual updates carry an
   * explicit address.
   */
  public static final int DDNS_ETHERNET_CLIENT = 1;
  public static final int DDNS_MANUAL_CLIENT = 2;
}
