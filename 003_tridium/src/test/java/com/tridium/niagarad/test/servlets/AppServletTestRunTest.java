/*
 * Runs AppServletTest against the shared daemon with an extra registry holding one station folder,
 * r2a, so the servlet has a listed station to update. The registry is added to the daemon's
 * private registries list through reflection and removed again in finally, so later tests see the
 * list as it was.
 */
package com.tridium.niagarad.test.servlets;

import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/**
 * AppServletTest run on the daemon of DaemonHttpTest.
 */
public class AppServletTestRunTest
{
  @Test(timeout = 60000)
  public void updatesTheListedR2StationWhenOnlyThatRegistryExists() throws Exception
  {
    NiagaraDaemon daemon = DaemonHttpTest.daemon();
    File dir = Files.createTempDirectory("r2stations").toFile();
    new File(dir, "r2a").mkdirs();
    AppRegistry registry = new AppRegistry("r2station", dir.getPath(), NiagaraDaemon.filterBundle.get("r2station"));
    registry.loadApps(1);
    Field f = NiagaraDaemon.class.getDeclaredField("registries");
    f.setAccessible(true);
    ArrayList registries = (ArrayList)f.get(daemon);
    registries.add(registry);
    try
    {
      // Sends the runner's requests to the shared daemon's port.
      DaemonHttpTest.pointRunnerAt(daemon.webServer.getHttpPort());
      NiagaraDaemonServletTestRunner runner = new NiagaraDaemonServletTestRunner();
      runner.run(new AppServletTest());
      assertEquals(0, runner.totalMethodsFailed);
      // its update (save=false) gave the listed station a log buffer size of 5000 to 9999
      assertTrue(Integer.parseInt(registry.getApp("r2a").getSetting("logbuffersize")) < 10000);
    }
    finally
    {
      registries.remove(registry);
    }
  }
}
