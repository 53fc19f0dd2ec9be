package com.tridium.niagarad.app;

/**
 * Snapshot of a named watchdog resource, built by the native checkWatchdog0 with the values
 * last given to updateWatchdog0.
 */
public class WatchdogShmem
{
  /**
   * The native checkWatchdog0 makes this object, so any change to the parameter list must match
   * that call.
   */
  public WatchdogShmem( int status, int controlPID, int watchdogPID )
  {
    this.status = status;
    this.controlPID = controlPID;
    this.watchdogPID = watchdogPID;
  }

  public int status = 0;
  public int controlPID = 0;
  public int watchdogPID = 0;
}
