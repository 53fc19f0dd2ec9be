/*
 * Holds one queued address update: its client type, its address and the tick when it is due.
 */
package com.tridium.niagarad.ddns;

public class DdnsQueue
{
  public DdnsQueue( long updateTicks, String address, int clientType )
  {
    this.clientType = clientType;
    this.address = address;
    this.nextUpdateTicks = updateTicks;
  }

  public int clientType = 0;
  public String address = "";
  public long nextUpdateTicks = 0;
}
