package com.tridium.niagarad.ddns;

import java.util.ArrayList;

/**
 * The DDNS providers found, in the order they were added.
 */
public class DdnsProvidersList
{
  public void add( DdnsProvider provider ) { list.add( provider ); }

  public int length() { return list.size(); }

  /**
   * Valid indexes run from 0 to length()-1; any other index throws IndexOutOfBoundsException.
   */
  public DdnsProvider get( int index ) { return (DdnsProvider)list.get( index ); }

  private ArrayList list = new ArrayList();
}
