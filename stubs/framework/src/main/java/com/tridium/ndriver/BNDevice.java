// Stand-in for the host framework's com.tridium.ndriver.BNDevice.
package com.tridium.ndriver;

import javax.baja.driver.BDevice;

/** Base of the devices of drivers built on the ndriver toolkit. */
public abstract class BNDevice extends BDevice {
}
