// Stand-in for the host framework's com.tridium.ndriver.discover.BNDiscoveryPreferences.
package com.tridium.ndriver.discover;

import javax.baja.sys.BStruct;

/** Settings of a discovery; knows the job it is running in. */
public class BNDiscoveryPreferences extends BStruct {
  private volatile BNDiscoveryJob job;

  public BNDiscoveryJob getJob() { return job; }

  void setJob(BNDiscoveryJob job) { this.job = job; }
}
