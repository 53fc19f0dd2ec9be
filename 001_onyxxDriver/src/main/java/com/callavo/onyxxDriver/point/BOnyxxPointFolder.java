/*
 * Point folder for organizing Onyxx proxy points, with typed access to the enclosing Onyxx network
 * and device.
 */
package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxDevice;
import com.callavo.onyxxDriver.BOnyxxNetwork;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class  BOnyxxPointFolder extends BPointFolder
{

    public Type getType()
    { return TYPE; }

    public final BOnyxxNetwork getOnyxxNetwork() { return (BOnyxxNetwork) getNetwork(); }
    public final BOnyxxDevice getOnyxxDevice() { return (BOnyxxDevice) getDevice(); }

    //Registry
    public static final Type TYPE = Sys.loadType(BOnyxxPointFolder.class);
}
