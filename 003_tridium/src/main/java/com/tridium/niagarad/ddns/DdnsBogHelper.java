/*
 * Builds and reads Baja object graph properties stored as "p" elements with short attributes: n
 * for name, f for flags, t for type, m for module, v for value and x for extra.
 */
package com.tridium.niagarad.ddns;

import com.tridium.niagarad.xml.XElem;

public class DdnsBogHelper
{
  public static XElem addBogElement( XElem parent, String name, String flags, String type,
      String module, String value, String extra )
  {
    // Null arguments leave their attribute out; the element is appended to parent and returned so
    // callers can nest children under it.
    XElem bogElement = new XElem( "p" );

    if( name != null )
      bogElement.addAttr( "n", name );

    if( flags != null )
      bogElement.addAttr( "f", flags );

    if( type != null )
      bogElement.addAttr( "t", type );

    if( module != null )
      bogElement.addAttr( "m", module );

    if( value != null )
      bogElement.addAttr( "v", value );

    if( extra != null )
      bogElement.addAttr( "x", extra );

    parent.addContent( bogElement );
    return bogElement;
  }

  public static String getBogValue( XElem parent, String name )
  {
    // Only direct p children are searched, and the first matching name wins; no match returns
    // null.
    XElem[] bogElements = parent.elems( "p" );
    for( int i = 0; i < bogElements.length; i++ )
    {
      String pName = bogElements[i].get( "n" );
      if( (pName != null) && pName.equals( name ) )
        return bogElements[i].get( "v" );
    }

    return null;
  }

  public static int getDynamicEnumValue( XElem parent, String name, int defaultValue )
  {
    String dynEnumStr = getBogValue( parent, name );
    if( dynEnumStr != null )
    {
      // the ordinal is the part before the '@'
      int atIndex = dynEnumStr.indexOf( '@' );
      // For example, a value of 3@rest gives 3. A missing value or one without @ gives
      // defaultValue, and a non-numeric prefix throws NumberFormatException.
      if( atIndex != -1 )
        return Integer.valueOf( dynEnumStr.substring( 0, atIndex ) ).intValue();
    }

    return defaultValue;
  }
}
