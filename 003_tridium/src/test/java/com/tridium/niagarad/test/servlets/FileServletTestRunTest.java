/*
 * Runs FileServletTest twice on the shared daemon after writing lib/system.properties and
 * modules/baja.jar under baja.home and making the bin folder. Two passes on one runner show that a
 * run leaves the files it reads usable for the next one.
 */
package com.tridium.niagarad.test.servlets;

import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * FileServletTest run on the daemon of DaemonHttpTest, whose baja.home gets the files it reads.
 */
public class FileServletTestRunTest
{
  @Test(timeout = 60000)
  public void passesTwiceOnOneDaemon() throws Exception
  {
    NiagaraDaemon daemon = DaemonHttpTest.daemon();
    File home = new File(System.getProperty("baja.home"));
    new File(home, "lib").mkdirs();
    new File(home, "bin").mkdirs();
    new File(home, "modules").mkdirs();
    File props = new File(home, "lib/system.properties");
    File jar = new File(home, "modules/baja.jar");
    Files.write(props.toPath(), "baja.home.owner=daemon\n".getBytes());
    Files.write(jar.toPath(), "jar".getBytes());
    try
    {
      DaemonHttpTest.pointRunnerAt(daemon.webServer.getHttpPort());
      NiagaraDaemonServletTestRunner runner = new NiagaraDaemonServletTestRunner();
      runner.run(new FileServletTest());
      runner.run(new FileServletTest());
      assertEquals(2, runner.totalMethodsPassed);
      // system.properties still holds exactly what was written before both runs.
      assertEquals("baja.home.owner=daemon\n", new String(Files.readAllBytes(props.toPath())));
    }
    finally
    {
      // Removes the jar so that /moduleInfo, which expects exactly two jars in modules, does not
      // see it.
      jar.delete();
    }
  }
}
