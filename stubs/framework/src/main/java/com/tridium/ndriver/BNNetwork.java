// Stand-in for the host framework's com.tridium.ndriver.BNNetwork.
package com.tridium.ndriver;

import javax.baja.driver.BDeviceNetwork;

/** Base of the networks of drivers built on the ndriver toolkit. */
public abstract class BNNetwork extends BDeviceNetwork {
}
