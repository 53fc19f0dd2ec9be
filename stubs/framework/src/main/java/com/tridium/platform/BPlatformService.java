// Stand-in for the host framework's com.tridium.platform.BPlatformService.
package com.tridium.platform;

import javax.baja.sys.BAbstractService;

/** A service of the platform the station runs on. */
public abstract class BPlatformService extends BAbstractService {
}
