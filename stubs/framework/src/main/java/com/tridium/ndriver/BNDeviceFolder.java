// Stand-in for the host framework's com.tridium.ndriver.BNDeviceFolder.
package com.tridium.ndriver;

import javax.baja.driver.BDeviceFolder;

/** Base of the device folders of drivers built on the ndriver toolkit. */
public class BNDeviceFolder extends BDeviceFolder {
}
