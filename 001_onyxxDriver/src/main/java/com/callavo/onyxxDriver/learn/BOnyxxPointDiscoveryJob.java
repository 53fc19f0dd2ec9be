package com.callavo.onyxxDriver.learn;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BIoTypeEnum;
import com.callavo.onyxxDriver.point.BOnyxxPointDeviceExt;

import java.io.File;
import java.util.TreeSet;

import javax.baja.job.BJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point discovery of an Onyxx device: one BOnyxxPointEntry child per channel folder of the device
 * (ui/u.N, d0/d.N, a0/a.N), with its IO kind and port address N + 1.
 */
public class BOnyxxPointDiscoveryJob extends BJob
{
  private BOnyxxPointDeviceExt deviceExt;

  public BOnyxxPointDiscoveryJob(BOnyxxPointDeviceExt deviceExt)
  {
    this.deviceExt = deviceExt;
  }

  public Type getType()
  { return TYPE; }

  //Registry
  public static final Type TYPE = Sys.loadType(BOnyxxPointDiscoveryJob.class);

  public void run(Context cx) throws Exception
  {
    // The two paths are joined by plain concatenation, so the network path must end in "/".
    String devicePath = deviceExt.getOnyxxNetwork().getNetworkPath() + deviceExt.getOnyxxDevice().getDevicePath();
    BIoTypeEnum[] kinds = { BIoTypeEnum.universalInput, BIoTypeEnum.booleanOutput, BIoTypeEnum.analogOutput };
    for (int k = 0; k < kinds.length; k++)
    {
      // "ui/u." is the folder "ui" holding the channel folders "u.0", "u.1", ...
      String pathPart = kinds[k].getPathPart();
      // The part after the slash is the channel name prefix, for example "u."; the part before it
      // is the folder listed.
      int slash = pathPart.indexOf('/');
      String prefix = pathPart.substring(slash + 1);
      String[] names = new File(devicePath, pathPart.substring(0, slash)).list();
      // list() gives null for a missing folder, and that IO kind then yields no entries.
      if (names == null) continue;

      // the directory addresses found, in port order
      TreeSet<Integer> dirs = new TreeSet<Integer>();
      for (int i = 0; i < names.length; i++)
      {
        if (!names[i].startsWith(prefix)) continue;
        try
        {
          // Names with a non-numeric tail are skipped. A repeated number collapses in the set.
          dirs.add(Integer.valueOf(names[i].substring(prefix.length())));
        }
        catch (NumberFormatException e)
        {
          BOnyxxNetwork.LOG.trace("Point discovery skipped " + names[i]);
        }
      }
      for (Integer dir : dirs)
      {
        BOnyxxPointEntry entry = new BOnyxxPointEntry();
        entry.setPointType(kinds[k]);
        // Ports are 1-based, so folder u.0 becomes address 1.
        entry.setAddress(dir.intValue() + 1);
        // The child name is the kind's tag plus the address, which is unique within one job.
        add(kinds[k].getTag() + entry.getAddress(), entry, 0);
      }
    }
    BOnyxxNetwork.LOG.trace("Point discovery found " + getChildren(BOnyxxPointEntry.class).length + " channels in " + devicePath);
  }
}
