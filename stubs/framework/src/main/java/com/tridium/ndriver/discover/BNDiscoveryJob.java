// Stand-in for the host framework's com.tridium.ndriver.discover.BNDiscoveryJob.
package com.tridium.ndriver.discover;

import javax.baja.job.BJob;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/** Runs its host's getDiscoveryObjects on the job thread and keeps the results as its children. */
public class BNDiscoveryJob extends BJob {
  private final BINDiscoveryHost host;
  private BNDiscoveryPreferences prefs;

  public BNDiscoveryJob(BINDiscoveryHost host) { this.host = host; }

  public void setDiscoveryPreferences(BNDiscoveryPreferences prefs) { this.prefs = prefs; }

  public void run(Context cx) throws Exception {
    if (prefs == null) prefs = host.getDiscoveryPreferences();
    prefs.setJob(this);
    BINDiscoveryObject[] found = host.getDiscoveryObjects(prefs);
    if (found == null) return;
    for (int i = 0; i < found.length; i++) add("discovered" + i, (BValue)found[i], 0);
  }
}
