/*
 * Exercises Sedona app launch and the daemon's UDP link to a running app on a platform that cannot
 * run the app itself. One registry over a fresh temporary apps folder, with its SedonaUdp
 * listener, is built once and shared by every test. The tests play the app's side with a loopback
 * datagram socket and check the effects through the app's status, its svm port, its folder
 * contents and the daemon output served over HTTP.
 */
package com.tridium.niagarad.app;

import static org.junit.Assert.*;

import com.tridium.niagarad.DaemonHttpTest;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.SedonaUdp;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sedona apps, which this platform does not run, made as the daemon makes them where it does.
 */
public class SedonaAppTest
{
  /**
   * Shared by all tests and built once in setUp, so each test uses its own app folder name (app1,
   * app2, app3) to avoid clashes.
   */
  static AppRegistry registry;

  @BeforeClass public static void setUp() throws Exception
  {
    // Obtains the shared daemon first; the UDP test later reads that daemon's output through
    // /getdaemonoutput.
    DaemonHttpTest.daemon();
    registry = new AppRegistry("sedona", Files.createTempDirectory("sedona").toString(), NiagaraDaemon.filterBundle.get("sedona"));
    // The listener is started once for the class; send() reaches it through
    // SedonaUdp.getInstance().getDaemonPort().
    SedonaUdp.create(registry).start();
  }

  static void write(File f, String s) throws Exception
  {
    // Creates missing parent folders so nested paths such as "sub/" and ".hidden/" can be written
    // directly.
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(s);
    w.close();
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /**
   * On start, each ".stage" file replaces the file of the same name without the suffix, also in
   * subfolders; ".writing" leftovers are removed; anything under a dot folder is left alone.
   */
  @Test public void launchSwapsInStagedFiles() throws Exception
  {
    File dir = new File(registry.getAppsDirPath(), "app1");
    write(new File(dir, "kits.scode"), "old");
    write(new File(dir, "kits.scode.stage"), "new");
    write(new File(dir, "sub/app.sab.stage"), "sab");
    write(new File(dir, "half.writing"), "partial");
    write(new File(dir, ".hidden/x.stage"), "hidden");

    SedonaApp app = new SedonaApp("app1", registry, NiagaraDaemon.filterBundle.get("sedona"));
    assertEquals(0, app.status);
    assertTrue(app.start());
    assertEquals(1, app.status);
    assertTrue(registry.hasAppStarted());
    assertEquals("new", read(new File(dir, "kits.scode")));
    assertFalse(new File(dir, "kits.scode.stage").exists());
    assertEquals("sab", read(new File(dir, "sub/app.sab")));
    assertFalse(new File(dir, "half.writing").exists());
    assertTrue(new File(dir, ".hidden/x.stage").exists());

    // an app without its folder does not launch
    assertFalse(new SedonaApp("nofolder", registry, NiagaraDaemon.filterBundle.get("sedona")).start());
  }

  /**
   * The loopback socket on an ephemeral port stands in for the svm; each datagram is the daemon
   * key, a NUL, then the command.
   */
  @Test public void udpMessagesOnLoopback() throws Exception
  {
    new File(registry.getAppsDirPath(), "app2").mkdirs();
    SedonaApp app = new SedonaApp("app2", registry, NiagaraDaemon.filterBundle.get("sedona"));
    app.start();
    DatagramSocket svm = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    try
    {
      // A datagram with the wrong key is dropped and logged; only the keyed "hello" registers the
      // sender's port as the svm port.
      send(svm, "wrongkey\0hello");
      send(svm, app.getDaemonKey() + "\0hello");
      // The daemon handles datagrams on its own thread, so the test polls rather than checks at
      // once.
      waitFor(app, "svmPort", svm.getLocalPort());
      assertTrue(app.isAcceptingMessages());

      send(svm, app.getDaemonKey() + "\0notify app=starting");
      send(svm, app.getDaemonKey() + "\0notify sox=1876");
      send(svm, app.getDaemonKey() + "\0notify app=running");
      // Status goes from 1 after launch to 2 once the app reports "app=running".
      waitFor(app, "status", 2);

      // restart stops the app and launches it again
      send(svm, app.getDaemonKey() + "\0restart");
      // After "restart" the status drops back to 1, the value a fresh launch gives.
      waitFor(app, "status", 1);
    }
    finally
    {
      svm.close();
    }
    String log = DaemonHttpTest.http("GET", "/getdaemonoutput?follow=false", DaemonHttpTest.AUTH);
    assertTrue(log, log.contains("sedonaUdp::Invalid key wrongkey"));
    assertTrue(log, log.contains("sedona: app2 running sox=1876"));
    assertTrue(log, log.contains("svm requested restart"));
  }

  @Test public void keyIsMoreThanOneRandomInt() throws Exception
  {
    String key = new SedonaApp("app3", registry, NiagaraDaemon.filterBundle.get("sedona")).getDaemonKey();
    // The literal is 17 characters, a six-letter word, a dash and the widest int text, so the key
    // must be at least 18 characters long.
    assertTrue(key, key.length() > "foobar-2147483648".length());
  }

  static void send(DatagramSocket s, String msg) throws Exception
  {
    // Uses the platform charset, which is fine since the messages are ASCII.
    byte[] b = msg.getBytes();
    s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), SedonaUdp.getInstance().getDaemonPort()));
  }

  /**
   * Polls up to 100 times with 50 ms pauses, about 5 seconds in total, then fails naming the value
   * that never arrived.
   */
  static void waitFor(SedonaApp app, String what, int value) throws Exception
  {
    for (int i = 0; i < 100; i++)
    {
      if ((what.equals("status") ? app.status : app.getSvmPort()) == value)
        return;
      Thread.sleep(50);
    }
    fail(what + " never became " + value);
  }
}
