// Stand-in for the host framework's com.tridium.ndriver.discover.BINDiscoveryObject.
package com.tridium.ndriver.discover;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Type;

/** A discovered object that can be added to the station as a component. */
public interface BINDiscoveryObject extends BInterface {
  /** The name it is shown (and added) under. */
  String getDiscoveryName();

  /** The types of component it can be added as. */
  Type[] getValidDatabaseTypes();

  /** Sets up a new component for it. */
  void updateTarget(BComponent target);

  /** True if that component already stands for it. */
  boolean isExisting(BComponent target);
}
