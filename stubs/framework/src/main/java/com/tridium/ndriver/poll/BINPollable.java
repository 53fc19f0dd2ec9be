// Stand-in for the host framework's com.tridium.ndriver.poll.BINPollable.
package com.tridium.ndriver.poll;

import javax.baja.driver.util.BIPollable;

/** Something the ndriver poll scheduler polls by calling doPoll. */
public interface BINPollable extends BIPollable {
  void doPoll();
}
