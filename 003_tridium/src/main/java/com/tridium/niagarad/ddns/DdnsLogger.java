/*
 * Sends ddns log messages to one shared FilteredLog, which is also handed to native code through
 * setFilteredLog0, and prefixes each message with "ddns: ".
 */
package com.tridium.niagarad.ddns;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.log.FilteredLog;
import com.tridium.niagarad.util.TextUtil;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

public class DdnsLogger
{
  public static void setFilteredLog( FilteredLog flog )
  {
    filter = flog;
    DdnsLogger.setFilteredLog0( flog );
  }

  public static FilteredLog getFilteredLog()
  {
    return filter;
  }

  public static void log( int severity, String message )
  {
    // Until a log has been set, every message is dropped.
    if( filter == null )
      return;

    message = "ddns: " + message;
    // Severity 1 maps to message, 2 to warning and 3 to error; 0 and any other value go to trace.
    switch( severity )
    {
      case 1: filter.message( message ); break;
      case 2: filter.warning( message ); break;
      case 3: filter.error( message ); break;
      default: filter.trace( message );
    }
  }

  public static void logXml( int severity, XElem xml )
  {
    if( xml == null )
    {
      DdnsLogger.log( severity, "<xml is null>" );
      return;
    }
    
    try
    {
      ByteBuffer buf = new ByteBuffer();
      XWriter writer = new XWriter( buf.getOutputStream() );
  
      xml.write( writer );
      writer.flush();
      writer.close();
  
      // Serializes the element and logs each non-blank line separately at the same severity;
      // serialization errors are ignored.
      String lines = new String( buf.toByteArray() );
      String[] linesArr = TextUtil.split( lines, '\n' );
  
      for( int i = 0; i < linesArr.length; i++ )
        if( linesArr[i].trim().length() != 0 )
        {
          DdnsLogger.log( severity, linesArr[i] );
        }
    }
    catch( Exception e ) {}
  }
  
  private static native void setFilteredLog0( FilteredLog filter );
  
  private static FilteredLog filter = null;
}
