// Stand-in for the host framework's com.tridium.ndriver.poll.BNPollScheduler.
package com.tridium.ndriver.poll;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;

/** Polls its subscribed BINPollables by calling their doPoll. */
public class BNPollScheduler extends BPollScheduler {
  protected void poll(BIPollable p) throws Exception { ((BINPollable)p).doPoll(); }
}
