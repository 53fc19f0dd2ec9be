/*
 * Provides the device-level point container for Onyxx devices. It names the device, folder and
 * proxy-extension types it works with, and a hidden action starts a point discovery job. It also
 * checks changed points for duplicates. Proxy extensions call pointChanged when they start and
 * when their port address changes. The check compares the point's full path against every other
 * point of the device extension. A clash disables the point and marks it config-failed; otherwise
 * configOk clears the fault and resets read state.
 */
package com.callavo.onyxxDriver.point;

import com.callavo.onyxxDriver.BOnyxxDevice;
import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.learn.BOnyxxPointDiscoveryJob;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class  BOnyxxPointDeviceExt extends BPointDeviceExt
{

    /**
     * Hidden action; invoking it through submitDiscoveryJob() runs doSubmitDiscoveryJob and
     * returns the job's ord.
     */
    public static final Action submitDiscoveryJob = newAction(Flags.HIDDEN, null);
    public BOrd submitDiscoveryJob() { return (BOrd)invoke(submitDiscoveryJob, null, null); }

    public Type getType()
    { return TYPE; }

    public final BOnyxxNetwork getOnyxxNetwork() { return (BOnyxxNetwork) getNetwork(); }
    public final BOnyxxDevice getOnyxxDevice() { return (BOnyxxDevice) getDevice(); }

    public Type getDeviceType()
    {
        return BOnyxxDevice.TYPE;
    }
    public Type getPointFolderType()
    {
        return BOnyxxPointFolder.TYPE;
    }
    public Type getProxyExtType() { return BOnyxxProxyExt.TYPE;}

    public BOrd doSubmitDiscoveryJob(Context cx) throws Exception
    {
        return new BOnyxxPointDiscoveryJob(this).submit(cx);
    }

    /**
     * Runs the duplicate check on the changed point and clears its config fault only when no clash
     * is found.
     */
    public void pointChanged(BControlPoint point)
    {
        LOG.trace("point was changed for " + point.getName());
        // Assumes every point under this extension carries a BOnyxxProxyExt; any other proxy type
        // would fail this cast.
        BOnyxxProxyExt ext = (BOnyxxProxyExt)point.getProxyExt();
        String folderPath = ext.getFullPointPath();
        if (!isDupPoint(point, folderPath))
        {
            ext.configOk();
        }
    }

    // try to find a bad configuration
    private final boolean isDupPoint(BControlPoint point, String path)
    {
        // Scans all points so that any single match marks the point as a duplicate. Only the point
        // passed in is disabled, not the one it collides with.
        boolean foundWarning = false;
        BOnyxxProxyExt ext = (BOnyxxProxyExt)point.getProxyExt();
        BControlPoint[] points = getDeviceExt().getPoints();
        BOnyxxProxyExt subExt = null;
        for (int i = 0; i < points.length; i++)
        {
            subExt = (BOnyxxProxyExt)points[i].getProxyExt();
            if (subExt != ext && subExt.getFullPointPath().equals(ext.getFullPointPath()))
            {
                foundWarning = true;
            }
        }
        if (foundWarning)
        {
            ext.setEnabled(false);
            ext.configFail("duplicate Point: Point port addresses must be unique or point type must be unique");
            return true;
        }
        else
            return false;
    }

    //Registry
    public static final Type TYPE = Sys.loadType(BOnyxxPointDeviceExt.class);

    /**
     * The log takes the module name of the network class.
     */
    public static Log LOG = Log.getLog(Sys.getModuleForClass(BOnyxxNetwork.class).getModuleName());
}
