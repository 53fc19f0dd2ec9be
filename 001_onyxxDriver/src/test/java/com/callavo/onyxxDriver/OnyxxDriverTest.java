/*
 * Runs the driver inside a started station against a temporary copy of a sample board file tree,
 * and checks what it does through the files it writes and the CAN command log. Each test gets a
 * fresh copy, an empty log, a network and one device on onyxx_1a2b3c from the setup; teardown
 * stops the station and deletes the copy. Tests that drive reads by hand turn the poll scheduler
 * off first, so only their own doPoll calls touch the value files. The helpers at the end add
 * points, write and read board files, read the log and wait for background work.
 */
package com.callavo.onyxxDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavo.onyxxDriver.conv.BThermistorType3Conversion;
import com.callavo.onyxxDriver.enums.BIoTypeEnum;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;
import com.callavo.onyxxDriver.learn.BOnyxxDriverDeviceDiscoveryLeaf;
import com.callavo.onyxxDriver.learn.BOnyxxDriverDeviceDiscoveryPreferences;
import com.callavo.onyxxDriver.learn.BOnyxxPointEntry;
import com.callavo.onyxxDriver.point.BLinearCalibrationExt;
import com.callavo.onyxxDriver.point.BOnyxxBooleanInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxBooleanOutputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxCounterInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxCurrentInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxResistiveInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxVoltageInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxVoltageOutputProxyExt;
import com.callavo.onyxxDriver.ui.BOnyxxDriverPointManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.job.BJob;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.units.BUnit;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The driver's jobs in a station of the framework stand-in, on a temporary copy of the sample
 * board files (stubs/ocanfs), with the logging CAN tools of stubs/bin on the PATH.
 */
public class OnyxxDriverTest
{
  /**
   * This is where the CAN tools append each command. ONYXX_CAN_LOG wins if set, else can.log in
   * the temp folder, and it must match where those tools write.
   */
  static final File CAN_LOG = new File(System.getenv().getOrDefault("ONYXX_CAN_LOG", System.getProperty("java.io.tmpdir") + "/can.log"));

  Path fs;
  BStation station;
  BOnyxxNetwork net;
  BOnyxxDevice dev;

  @Before
  public void startStation() throws Exception
  {
    // A fresh folder for each test, so files one test changes never leak into the next.
    fs = Files.createTempDirectory("ocanfs");
    Path sample = new File("../stubs/ocanfs").toPath();
    try (Stream<Path> s = Files.walk(sample))
    {
      // Files.walk lists each folder before its contents, so folders exist before files are copied
      // into them. The root maps onto fs itself, an existing empty folder, which REPLACE_EXISTING
      // allows.
      for (Path p : (Iterable<Path>)s::iterator)
        Files.copy(p, fs.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    // Emptying the log makes the startsWith and endsWith checks see only this test's frames.
    Files.deleteIfExists(CAN_LOG.toPath());

    station = new BStation();
    net = new BOnyxxNetwork();
    // The trailing slash is needed because device paths such as onyxx_1a2b3c/ are appended to this
    // path directly.
    net.setNetworkPath(fs + "/");
    // the tests ping themselves
    net.getMonitor().setPingEnabled(false);
    station.add("OnyxxNetwork", net, 0);
    dev = new BOnyxxDevice();
    dev.setDevicePath("onyxx_1a2b3c/");
    net.add("onyxx_1a2b3c", dev, 0);
    // Starting after all the adds runs the network start-up, whose CAN frames and firmware read
    // the first test checks.
    station.start();
  }

  @After
  public void stopStation() throws Exception
  {
    station.stop();
    try (Stream<Path> s = Files.walk(fs))
    {
      // Reverse order deletes children before their folders, because File.delete does not remove a
      // folder that still has contents.
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

////////////////////////////////////////////////////////////////
// Network
////////////////////////////////////////////////////////////////

  @Test
  public void networkStartSendsFailSafeAndOversampleFramesAndReadsTheFirmwareVersion() throws Exception
  {
    // Passing the log as the message shows every frame when the prefix check fails.
    assertTrue(can(), can().startsWith("cansend can0 00000001#55aa2101\ncansend can0 00000001#0418ff\n"));
    assertEquals("1.0.2", net.getFirmwareVersion());

    // without a version file the firmware counts as old
    Files.delete(fs.resolve("platform/version"));
    // A ping rereads the version file, so its removal shows at once.
    net.doPing();
    assertEquals("0.0.9", net.getFirmwareVersion());
  }

  @Test
  public void enableDisableFailSafeAndOversampleChangesSendTheirFrames() throws Exception
  {
    // Disabling must stop polling and turn collision arbitration off; enabling must turn both back
    // on.
    net.setEnabled(false);
    assertFalse(net.getPollScheduler().getPollEnabled());
    assertFalse(net.getCollisionArbitrationFeatures().getEnabled());
    net.setEnabled(true);
    assertTrue(net.getPollScheduler().getPollEnabled());
    assertTrue(net.getCollisionArbitrationFeatures().getEnabled());
    net.setFailSafe(false);
    net.setOversampleTuning(5);
    // Only the tail after the start-up frames is compared, and it must follow the order of the
    // calls above.
    assertTrue(can(), can().endsWith("0418ff\ncansend can0 00000001#551B\ncansend can0 00000001#551B\n"
      + "cansend can0 00000001#55aa2100\ncansend can0 00000001#041805\n"));
  }

  @Test
  public void deviceDiscoveryListsLiveFoldersMarksTheLocalOneAndMakesDevices() throws Exception
  {
    // The local device's folder is named from the host ID, so its leaf is the one that carries the
    // local mark.
    String local = "onyxx_" + net.parseHostID();
    put(local + "/ping_status", "1,100");
    put("onyxx_aa0000/ping_status", "1,100");
    // The folder whose ping answers with 70000 after the comma, and the cccccc folder with no ping
    // file, are expected to be left out.
    put("onyxx_bbbbbb/ping_status", "1,70000");
    Files.createDirectory(fs.resolve("onyxx_cccccc"));

    BJob job = (BJob)net.submitDiscoveryJob(new BOnyxxDriverDeviceDiscoveryPreferences()).resolve(null).get();
    job.join();
    BOnyxxDriverDeviceDiscoveryLeaf[] leaves = (BOnyxxDriverDeviceDiscoveryLeaf[])job.getChildren(BOnyxxDriverDeviceDiscoveryLeaf.class);
    TreeSet<String> names = new TreeSet<String>();
    for (BOnyxxDriverDeviceDiscoveryLeaf leaf : leaves)
    {
      names.add(leaf.getDeviceName());
      // Only the leaf for the folder already in the station matches dev.
      assertEquals(leaf.getDeviceName().startsWith("onyxx_1a2b3c"), leaf.isExisting(dev));
      BOnyxxDevice added = new BOnyxxDevice();
      leaf.updateTarget(added);
      // Both expected folder names are 12 characters long, so substring(0, 12) drops the local
      // mark, and updateTarget must add the slash.
      assertEquals(leaf.getDeviceName().substring(0, 12) + "/", added.getDevicePath());
    }
    // The TreeSet sorts the names, so the check does not depend on the order in which the job
    // listed the folders.
    assertEquals("[onyxx_1a2b3c, " + local + " ( local device )]", names.toString());
  }

  @Test
  public void pingUpDownAllDownAndNoDevices() throws Exception
  {
    // The sample ping file answers in time, so both start out ok.
    net.doPing();
    dev.doPing();
    assertTrue(net.getStatus().isOk() && dev.getStatus().isOk());

    // the only device answering too late: the network is down, its CAN interface is reset once
    put("onyxx_1a2b3c/ping_status", "123456789,6000");
    dev.doPing();
    assertTrue(dev.getStatus().isDown());
    assertTrue(can(), can().endsWith("ifconfig can0 down\nifconfig can0 up\n"));

    // nor does a device without its ping file answer
    Files.delete(fs.resolve("onyxx_1a2b3c/ping_status"));
    // Both pings are needed because the network and the device each set their own status.
    net.doPing();
    dev.doPing();
    assertTrue(net.getStatus().isDown() && dev.getStatus().isDown());

    // A network with no devices and no path, never added to a station, still pings and reports
    // this fault rather than throwing.
    BOnyxxNetwork empty = new BOnyxxNetwork();
    empty.doPing();
    assertTrue(empty.getFaultCause().startsWith("NO ONYXX DEVICES"));
  }

  @Test
  public void pingStatusRuntimeFollowsTheFirmwareFormat() throws Exception
  {
    // 1.0.2 and later: all the text before the comma is the runtime
    put("onyxx_1a2b3c/ping_status", "5,120");
    // readPingFile returns the number after the comma, here 120.
    assertEquals(120, dev.readPingFile());
    // older firmware: the nine characters before the comma
    net.setFirmwareVersion("1.0.1");
    put("onyxx_1a2b3c/ping_status", "up:123456789,130");
    // The older layout of the same file still yields the number after the comma, 130.
    assertEquals(130, dev.readPingFile());
  }

  @Test
  public void duplicateDevicePathsAndPointPathsAreDisabled() throws Exception
  {
    BOnyxxDevice twin = new BOnyxxDevice();
    twin.setDevicePath("onyxx_1a2b3c/");
    net.add("twin", twin, 0);
    // The twin is disabled as it is added, and the first device stays enabled.
    assertFalse(twin.getEnabled());
    assertTrue(twin.getFaultCause().startsWith("duplicate device"));
    assertTrue(dev.getEnabled());

    BOnyxxProxyExt first = point("first", new BNumericPoint(), new BOnyxxVoltageInputProxyExt(), 1);
    BOnyxxProxyExt second = point("second", new BNumericPoint(), new BOnyxxResistiveInputProxyExt(), 1);
    // This point has the same port 1 and the same universal input kind as first, so the later one
    // is disabled.
    assertFalse(second.getEnabled());
    assertTrue(second.isConfigFault());
    assertTrue(first.getEnabled());
    // the disabled duplicate leaves the channel's mode as the first point set it
    assertEquals("voltage", get("onyxx_1a2b3c/ui/u.0/mode"));
    // port 1 of another IO kind is another channel
    assertTrue(point("output", new BBooleanWritable(), new BOnyxxBooleanOutputProxyExt(), 1).getEnabled());
  }

////////////////////////////////////////////////////////////////
// Points
////////////////////////////////////////////////////////////////

  @Test
  public void pointDiscoveryListsTheChannelFoldersWithOneBasedPorts() throws Exception
  {
    BOnyxxProxyExt ext = point("volt", new BNumericPoint(), new BOnyxxVoltageInputProxyExt(), 1);
    BJob job = (BJob)dev.getPoints().submitDiscoveryJob().resolve(null).get();
    job.join();
    BOnyxxPointEntry[] entries = (BOnyxxPointEntry[])job.getChildren(BOnyxxPointEntry.class);
    StringBuilder sb = new StringBuilder();
    for (BOnyxxPointEntry e : entries) sb.append(e.getPointType().getTag().charAt(0)).append(e.getAddress());
    // Each entry gives the first letter of its tag and its port: 8 universal inputs, then 4
    // boolean and 4 analog outputs. Ports count from 1 while the folders count from 0.
    assertEquals("u1u2u3u4u5u6u7u8b1b2b3b4a1a2a3a4", sb.toString());
    // is() matches only the same kind and port: entry 1 is universal port 2, and entry 8 is port 1
    // of the boolean outputs.
    assertTrue(entries[0].is(ext.getParentPoint()));
    assertFalse(entries[1].is(ext.getParentPoint()));
    assertFalse(entries[8].is(ext.getParentPoint()));
  }

  @Test
  public void pollReadsEveryInputKindAndWritesTheModeFiles() throws Exception
  {
    BNumericPoint therm = new BNumericPoint();
    therm.setFacets(BFacets.makeInt(BUnit.getUnit("celsius")));
    BOnyxxResistiveInputProxyExt thermExt = new BOnyxxResistiveInputProxyExt();
    thermExt.setConversion(BThermistorType3Conversion.DEFAULT);
    BOnyxxProxyExt[] exts = {
      point("volt", new BNumericPoint(), new BOnyxxVoltageInputProxyExt(), 1),
      point("res", new BNumericPoint(), new BOnyxxResistiveInputProxyExt(), 2),
      point("therm", therm, thermExt, 3),
      point("cur", new BNumericPoint(), new BOnyxxCurrentInputProxyExt(), 4),
      point("count", new BNumericPoint(), new BOnyxxCounterInputProxyExt(), 5),
      point("bRes", new BBooleanPoint(), new BOnyxxBooleanInputProxyExt(), 6),
      point("bVolt", new BBooleanPoint(), booleanInput(BPointTypeEnum.booleanVoltageInput), 7),
      point("bCur", new BBooleanPoint(), booleanInput(BPointTypeEnum.booleanCurrentInput), 8) };
    // Points poll on their own, so each one must have a first reading before the outputs are
    // checked.
    for (BOnyxxProxyExt ext : exts) await(() -> ext.getReadValue() != null);

    // These are the voltage, resistance, thermistor Celsius, current and counter results. Voltage
    // is shown as the raw count over 409.5, current is the raw count over 204.75, and the counter
    // shows its raw count.
    double[] expected = { 2048 / 409.5, 10000.0 * 2048 / 2047, 24.989, 2048 / 409.5, 37 };
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], ((BStatusNumeric)exts[i].getParentPoint().getOutStatusValue()).getValue(), 0.001);
    String bools = "";
    for (int i = 5; i < 8; i++) bools += ((BStatusBoolean)exts[i].getParentPoint().getOutStatusValue()).getValue() + " ";
    // The boolean results come from the resistive, voltage and current inputs, in that order.
    assertEquals("true true false ", bools);

    String modes = "";
    for (int i = 0; i < 8; i++) modes += get("onyxx_1a2b3c/ui/u." + i + "/mode") + " ";
    // Each point writes its channel's mode file. The counter uses contactpulse, and the thermistor
    // uses the resistance mode.
    assertEquals("voltage resistance resistance current contactpulse resistance voltage current ", modes);

    // a value file gone missing is a read fault, not a reading of 0
    Files.delete(fs.resolve("onyxx_1a2b3c/ui/u.0/value"));
    exts[0].doPoll();
    // The check looks for a fault status, not an out value of zero.
    assertTrue(exts[0].getParentPoint().getOutStatusValue().getStatus().isFault());
  }

  @Test
  public void hysteresisAveragesTheReadingsSoFarThenTheLatestOnes() throws Exception
  {
    net.getPollScheduler().setPollEnabled(false);
    BOnyxxVoltageInputProxyExt ext = new BOnyxxVoltageInputProxyExt();
    ext.setHysteresis(true);
    // The average uses a window of two readings.
    ext.setHysteresisSize(2);
    BNumericPoint p = (BNumericPoint)point("volt", new BNumericPoint(), ext, 1).getParentPoint();
    String outs = "";
    for (String raw : new String[] { "100", "200", "400" })
    {
      put("onyxx_1a2b3c/ui/u.0/value", raw);
      ext.doPoll();
      outs += Math.round(p.getOut().getValue() * 409.5) + " ";
    }
    // Traced: 100 alone gives 100, then (100 + 200) / 2 = 150, then 100 leaves the window and (200
    // + 400) / 2 = 300. Multiplying out by 409.5 turns volts back into counts.
    assertEquals("100 150 300 ", outs);
  }

  @Test
  public void booleanInputsCompareWithTheirThreshold() throws Exception
  {
    net.getPollScheduler().setPollEnabled(false);
    BOnyxxProxyExt res = point("bRes", new BBooleanPoint(), new BOnyxxBooleanInputProxyExt(), 6);
    BOnyxxProxyExt volt = point("bVolt", new BBooleanPoint(), booleanInput(BPointTypeEnum.booleanVoltageInput), 7);
    String ons = "";
    // These counts sit either side of the default threshold 2048, plus the threshold itself. At
    // 2048 both inputs read false, so both comparisons are strict.
    for (String raw : new String[] { "2047", "2048", "2049" })
    {
      put("onyxx_1a2b3c/ui/u.5/value", raw);
      put("onyxx_1a2b3c/ui/u.6/value", raw);
      res.doPoll();
      volt.doPoll();
      ons += ((BBooleanPoint)res.getParentPoint()).getOut().getValue() + "/" + ((BBooleanPoint)volt.getParentPoint()).getOut().getValue() + " ";
    }
    // resistive inputs are on below the threshold, the others above it
    assertEquals("true/false false/false false/true ", ons);
  }

  @Test
  public void booleanInputOfTheResistiveInputTypeIsOnBelowTheThreshold() throws Exception
  {
    net.getPollScheduler().setPollEnabled(false);
    // A boolean input set to the plain resistive type still gets the resistance mode and the
    // below-threshold rule, so 1000 < 2048 reads true.
    BOnyxxProxyExt res = point("bRes", new BBooleanPoint(), booleanInput(BPointTypeEnum.resistiveInput), 6);
    put("onyxx_1a2b3c/ui/u.5/value", "1000");
    res.doPoll();
    assertEquals("resistance", get("onyxx_1a2b3c/ui/u.5/mode"));
    assertTrue(((BBooleanPoint)res.getParentPoint()).getOut().getValue());
  }

  @Test
  public void aValueThatDoesNotParseIsAReadFault() throws Exception
  {
    net.getPollScheduler().setPollEnabled(false);
    BOnyxxProxyExt ext = point("volt", new BNumericPoint(), new BOnyxxVoltageInputProxyExt(), 1);
    // An empty file reads back as an empty string, which does not parse as a number.
    put("onyxx_1a2b3c/ui/u.0/value", "");
    ext.doPoll();
    assertTrue(ext.getParentPoint().getOutStatusValue().getStatus().isFault());
  }

  @Test
  public void outputsWriteTheirValueFilesAndReadThemBack() throws Exception
  {
    BNumericWritable ao = new BNumericWritable();
    BBooleanWritable bo = new BBooleanWritable();
    BOnyxxProxyExt aoExt = point("ao", ao, new BOnyxxVoltageOutputProxyExt(), 1);
    BOnyxxProxyExt boExt = point("bo", bo, new BOnyxxBooleanOutputProxyExt(), 2);
    ao.set(5.0);
    bo.set(true);
    // The writes happen as the points are set: 5.0 V times 409.5 is 2047.5, which lands in the
    // file as 2047.
    assertEquals("2047", get("onyxx_1a2b3c/a0/a.0/value"));
    assertEquals("1", get("onyxx_1a2b3c/d0/d.1/value"));

    // Changing the file underneath shows that a poll reads the file, not the last value written.
    put("onyxx_1a2b3c/d0/d.1/value", "0");
    aoExt.doPoll();
    boExt.doPoll();
    // 2047 / 409.5 is about 4.9988 V, not the 5.0 that was set.
    assertEquals(2047 / 409.5, ((BStatusNumeric)aoExt.getReadValue()).getValue(), 1e-6);
    assertFalse(((BStatusBoolean)boExt.getReadValue()).getValue());
  }

  @Test
  public void pointManagerDiscoversAndAddsCalibratedPoints() throws Exception
  {
    BOnyxxDriverPointManager mgr = new BOnyxxDriverPointManager();
    mgr.load(dev.getPoints());
    MgrTypeInfo[] types = mgr.getModel().getNewTypes();
    // Ten point types can be added, and the third is the thermistor input.
    assertEquals(10, types.length);
    assertEquals("Thermistor Input", types[2].getDisplayName());

    mgr.getController().doDiscover(null);
    MgrLearn learn = mgr.getLearn();
    // Discovery runs in the background and gives 16 rows, one per channel folder.
    await(() -> learn.getRoots().length == 16);
    Object[] rows = learn.getRoots();
    // A universal channel row offers 8 types. Rows 8 and 12 are the first boolean and voltage
    // outputs.
    assertEquals(8, learn.toTypes(rows[0]).length);
    assertEquals("Boolean Output", learn.toTypes(rows[8])[0].getDisplayName());
    assertEquals("Voltage Output", learn.toTypes(rows[12])[0].getDisplayName());

    BControlPoint p = (BControlPoint)mgr.getController().doAdd(rows[1], learn.toTypes(rows[1])[0], null);
    // rows[1] is universal port 2. The point added there is a voltage input named UI, and it
    // matches back to its row.
    assertEquals("UI", p.getName());
    assertTrue(learn.isExisting(rows[1], p));
    assertEquals("Voltage Input", mgr.getModel().toType(p).getDisplayName());

    // the calibration works in volts, the unit it was made with, on a point shown in millivolts
    BLinearCalibrationExt cal = (BLinearCalibrationExt)p.get("linearCalibration");
    // The point is now shown in millivolts, while the calibration's units stay volts.
    p.setFacets(BFacets.make(p.getFacets(), "units", BUnit.getUnit("millivolt")));
    cal.setScale(2);
    cal.setOffset(1);
    ((BOnyxxProxyExt)p.getProxyExt()).doPoll();
    // This assumes a raw count of 2048: 2048 / 409.5 V, times 2, plus 1, then times 1000 to give
    // millivolts.
    assertEquals((2 * 2048 / 409.5 + 1) * 1000, ((BStatusNumeric)p.getOutStatusValue()).getValue(), 0.01);
  }

  @Test
  public void runOnyxxUpdatesWritesTheScriptFromTheModuleAndRunsIt() throws Exception
  {
    // This test uses the real /root paths, not the temporary copy.
    File log = new File("/root/UpdateLog.txt");
    // Saving the log's existence and length lets a longer log prove the script ran, and lets an
    // existing log survive the test.
    boolean hadLog = log.exists();
    long before = log.length();
    try
    {
      net.runOnyxxUpdates();
      await(() -> log.length() > before);
      // Running the updates disables the network.
      assertFalse(net.getEnabled());
      assertTrue(new String(Files.readAllBytes(new File("/root/upgrade/OnyxxUpdate.bash").toPath())).contains(">> /root/UpdateLog.txt"));
      assertTrue(can(), can().contains("#551B"));
    }
    finally
    {
      // Cleanup runs even after a failed assert, and the log is removed only if this test created
      // it.
      new File("/root/upgrade/OnyxxUpdate.bash").delete();
      new File("/root/upgrade").delete();
      if (!hadLog) log.delete();
    }
  }

  /** The resistive input proxy of a new numeric point in Celsius. */
  static BOnyxxResistiveInputProxyExt celsiusPointExt()
  {
    BNumericPoint p = new BNumericPoint();
    // The point is never added to the station; it only gives the conversion Celsius facets.
    p.setFacets(BFacets.makeInt(BUnit.getUnit("celsius")));
    BOnyxxResistiveInputProxyExt ext = new BOnyxxResistiveInputProxyExt();
    p.setProxyExt(ext);
    return ext;
  }

  @Test
  public void thermistorTableEndsAndInterpolation() throws Exception
  {
    BOnyxxResistiveInputProxyExt ext = celsiusPointExt();
    String out = "";
    for (double ohms : new double[] { -5, 0, 610, 9000, 29490, 100000, 250000 })
    {
      BStatusNumeric v = new BStatusNumeric();
      BThermistorType3Conversion.DEFAULT.convertDeviceToProxy(ext, new BStatusNumeric(ohms), v);
      out += String.format("%.2f ", v.getValue());
    }
    // Ohms outside the table clamp to its ends: 0 and below give 165, and 100000 and above give
    // -25. 9000 ohms interpolates to 27.77.
    assertEquals("165.00 165.00 110.00 27.77 0.00 -25.00 -25.00 ", out);
  }

  @Test
  public void thermistorWriteLooksUpTheOhmsOfTheTemperature() throws Exception
  {
    BOnyxxResistiveInputProxyExt ext = celsiusPointExt();
    String out = "";
    for (double celsius : new double[] { 200, 110, 25, 22.5, 0, -25, -40 })
    {
      BStatusNumeric v = new BStatusNumeric();
      BThermistorType3Conversion.DEFAULT.convertProxyToDevice(ext, new BStatusNumeric(celsius), v);
      out += String.format("%.0f ", v.getValue());
    }
    // This is the reverse lookup. 200 gives 0 ohms and -40 gives 100000, the table ends, while
    // 22.5 falls between listed points and gives 11134.
    assertEquals("0 610 10000 11134 29490 100000 100000 ", out);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** Adds a point with that proxy on that port to the running device. */
  private BOnyxxProxyExt point(String name, BControlPoint p, BOnyxxProxyExt ext, int port)
  {
    // The port is set before the add, so the point already has its address when it starts on the
    // running device.
    ext.setPortAddress(port);
    p.setProxyExt(ext);
    dev.getPoints().add(name, p, 0);
    return ext;
  }

  private static BOnyxxBooleanInputProxyExt booleanInput(BPointTypeEnum type)
  {
    BOnyxxBooleanInputProxyExt ext = new BOnyxxBooleanInputProxyExt();
    // Setting the type replaces the one the constructor chose, so one proxy class covers the
    // voltage, current and resistive boolean inputs.
    ext.setPointType(type);
    return ext;
  }

  private void put(String path, String text) throws IOException
  {
    Path f = fs.resolve(path);
    // Missing folders are created, so a test can make a new device folder with one call.
    Files.createDirectories(f.getParent());
    Files.write(f, text.getBytes());
  }

  private String get(String path) throws IOException
  {
    // Trimming keeps a trailing line end in a board file from breaking the comparisons.
    return new String(Files.readAllBytes(fs.resolve(path))).trim();
  }

  private static String can() throws IOException
  {
    // This returns an empty string when the tools logged nothing.
    return CAN_LOG.exists() ? new String(Files.readAllBytes(CAN_LOG.toPath())) : "";
  }

  private static void await(BooleanSupplier done) throws InterruptedException
  {
    // This waits at most 200 times 50 ms, about ten seconds, and the final assert then fails if
    // the condition still does not hold.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }
}
