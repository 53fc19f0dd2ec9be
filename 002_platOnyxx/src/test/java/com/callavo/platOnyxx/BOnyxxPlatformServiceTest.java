package com.callavo.platOnyxx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.baja.sys.BStation;

import org.junit.Test;

/**
 * The platform service in a station of the framework stand-in writes the heartbeat file the code
 * names, /mnt/ocanfs/platform/heartbeat; the test makes its folder when absent and removes what it
 * made.
 */
public class BOnyxxPlatformServiceTest
{
  @Test
  public void heartbeatIsRunningWhileTheStationRunsAndPlatformOnceStopped() throws Exception
  {
    File dir = new File("/mnt/ocanfs/platform");
    // Records the topmost folder mkdirs will create: null when platform already exists, platform
    // when only /mnt/ocanfs exists, else /mnt/ocanfs.
    File made = dir.exists() ? null : new File("/mnt/ocanfs").exists() ? dir : dir.getParentFile();
    dir.mkdirs();
    File heartbeat = new File(dir, "heartbeat");
    // Keeps an existing heartbeat's bytes so the finally block can put them back.
    byte[] old = heartbeat.exists() ? Files.readAllBytes(heartbeat.toPath()) : null;
    try
    {
      BStation station = new BStation();
      station.add("OnyxxPlatformService", new BOnyxxPlatformService(), 0);
      station.start();
      assertEquals("running", new String(Files.readAllBytes(heartbeat.toPath())));
      station.stop();
      assertEquals("platform", new String(Files.readAllBytes(heartbeat.toPath())));
    }
    finally
    {
      if (old != null) Files.write(heartbeat.toPath(), old);
      else heartbeat.delete();
      if (made != null)
      {
        // The inner folder goes first, since a folder deletes only when empty; when made is dir,
        // the second delete does nothing.
        dir.delete();
        made.delete();
      }
    }
  }
}
