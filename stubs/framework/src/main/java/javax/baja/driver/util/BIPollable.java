// Stand-in for the host framework's javax.baja.driver.util.BIPollable.
package javax.baja.driver.util;

import javax.baja.sys.BInterface;

/** Something a poll scheduler polls. */
public interface BIPollable extends BInterface {
  BPollFrequency getPollFrequency();
}
