// Stand-in for the host framework's com.tridium.ndriver.discover.BINDiscoveryHost.
package com.tridium.ndriver.discover;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;

/** A component that discovery jobs run for. */
public interface BINDiscoveryHost extends BInterface {
  BOrd submitDiscoveryJob(BNDiscoveryPreferences prefs);

  BNDiscoveryPreferences getDiscoveryPreferences();

  /** The objects found; null for none (or canceled). */
  BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception;
}
