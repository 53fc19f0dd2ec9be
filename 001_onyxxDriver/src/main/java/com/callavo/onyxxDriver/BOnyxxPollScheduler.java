package com.callavo.onyxxDriver;

import com.tridium.ndriver.poll.BNPollScheduler;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Poll scheduler of the Onyxx network: polls the subscribed Onyxx proxies, which read their
 * value files, at their poll frequency while the network is enabled.
 */
public class BOnyxxPollScheduler extends BNPollScheduler{

  //////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Loaded once when the class loads; getType must return this same instance so the framework
   * matches the scheduler to its type.
   */
  public static final Type TYPE = Sys.loadType(BOnyxxPollScheduler.class);
}
