// Stand-in for the station runtime of the host framework: builds, starts and stops a station with
// the Onyxx platform service and driver network, and prints what an engineer would see.
package station;

import com.callavo.onyxxDriver.BOnyxxDevice;
import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.enums.BIoTypeEnum;
import com.callavo.onyxxDriver.learn.BOnyxxDriverDeviceDiscoveryLeaf;
import com.callavo.onyxxDriver.learn.BOnyxxDriverDeviceDiscoveryPreferences;
import com.callavo.onyxxDriver.learn.BOnyxxPointEntry;
import com.callavo.onyxxDriver.point.BOnyxxProxyExt;
import com.callavo.onyxxDriver.ui.BOnyxxDriverPointManager;
import com.callavo.platOnyxx.BOnyxxPlatformService;
import com.tridium.ndriver.discover.BNDiscoveryJob;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BStation;
import javax.baja.units.BUnit;
import javax.baja.workbench.mgr.MgrTypeInfo;

/** Usage: OnyxxStation <copy of stubs/ocanfs>; run with stubs/bin first on PATH. */
public class OnyxxStation {
  static final String HEARTBEAT = "/mnt/ocanfs/platform/heartbeat";
  static String canLog;
  static long canSeen;

  public static void main(String[] args) throws Exception {
    String path = args[0].endsWith("/") ? args[0] : args[0] + "/";
    String tmp = System.getenv("TMPDIR");
    canLog = System.getenv("ONYXX_CAN_LOG") != null ? System.getenv("ONYXX_CAN_LOG") : (tmp != null ? tmp : "/tmp") + "/can.log";
    canSeen = new File(canLog).length();

    step("build the station: platform service and Onyxx network on " + path);
    BStation station = new BStation();
    station.add("OnyxxPlatformService", new BOnyxxPlatformService(), 0);
    BOnyxxNetwork net = new BOnyxxNetwork();
    net.setNetworkPath(path);
    station.add("OnyxxNetwork", net, 0);

    step("start the station");
    station.start();
    Thread.sleep(500);
    can();
    network(net);
    System.out.println("  heartbeat: " + read(HEARTBEAT));

    step("device discovery (host id " + net.parseHostID() + ")");
    BNDiscoveryJob job = (BNDiscoveryJob)net.submitDiscoveryJob(new BOnyxxDriverDeviceDiscoveryPreferences()).resolve(null).get();
    job.join();
    BOnyxxDriverDeviceDiscoveryLeaf pick = null;
    for (Object o : job.getChildren(BOnyxxDriverDeviceDiscoveryLeaf.class)) {
      BOnyxxDriverDeviceDiscoveryLeaf leaf = (BOnyxxDriverDeviceDiscoveryLeaf)o;
      System.out.println("  leaf: " + leaf.getDeviceName());
      if (pick == null || leaf.getDeviceName().endsWith("( local device )")) pick = leaf;
    }
    BOnyxxDevice dev = (BOnyxxDevice)pick.getValidDatabaseTypes()[0].getInstance();
    pick.updateTarget(dev);
    net.add(pick.getDiscoveryName(), dev, 0);
    System.out.println("  added " + dev.getName() + ": devicePath " + dev.getDevicePath() + ", status " + dev.getStatus() + cause(dev.getFaultCause()));

    step("point manager on " + dev.getName() + "/points: new types, discover, add one point of each kind");
    BOnyxxDriverPointManager mgr = new BOnyxxDriverPointManager();
    mgr.load(dev.getPoints());
    System.out.println("  new types: " + names(mgr.getModel().getNewTypes()));
    mgr.getController().doDiscover(null);
    mgr.getLearn().getJob().join();
    int ao = 0, bo = 0;
    for (Object o : mgr.getLearn().getRoots()) {
      BOnyxxPointEntry e = (BOnyxxPointEntry)o;
      MgrTypeInfo[] types = mgr.getLearn().toTypes(e);
      System.out.println("  learn row: " + e.getPointType().getTag() + " " + e.getAddress() + " -> " + names(types));
      MgrTypeInfo t = null;
      if (e.getPointType() == BIoTypeEnum.universalInput && e.getAddress() <= types.length) t = types[e.getAddress() - 1];
      if (e.getPointType() == BIoTypeEnum.analogOutput && ao++ == 0) t = types[0];
      if (e.getPointType() == BIoTypeEnum.booleanOutput && bo++ == 0) t = types[0];
      if (t == null) continue;
      BControlPoint p = (BControlPoint)mgr.getController().doAdd(e, t, null);
      System.out.println("    added " + p.getName() + " as " + t.getDisplayName());
    }

    step("ping and poll run for 11 s");
    Thread.sleep(11000);
    network(net);
    points(dev);

    step("write 5 V to the voltage output and on to the boolean output");
    BNumericWritable aout = null;
    BBooleanWritable bout = null;
    for (BControlPoint p : dev.getPoints().getPoints()) {
      if (p instanceof BNumericWritable) aout = (BNumericWritable)p;
      if (p instanceof BBooleanWritable) bout = (BBooleanWritable)p;
    }
    aout.set(5.0);
    bout.set(true);
    for (BControlPoint p : new BControlPoint[] { aout, bout }) {
      BOnyxxProxyExt ext = (BOnyxxProxyExt)p.getProxyExt();
      System.out.println("  " + ext.getFullPointPath() + "/value: " + read(ext.getFullPointPath() + "/value"));
    }
    Thread.sleep(5500);
    for (BControlPoint p : new BControlPoint[] { aout, bout }) System.out.println("  " + p.getName() + " out " + text(p, p.getOutStatusValue()) + ", read back " + text(p, ((BOnyxxProxyExt)p.getProxyExt()).getReadValue()));

    step("fail-safe off, fail-safe on, oversample tuning 0x40");
    net.setFailSafe(false);
    net.setFailSafe(true);
    net.setOversampleTuning(0x40);
    can();

    step("disable the network");
    net.setEnabled(false);
    can();
    network(net);

    step("runOnyxxUpdates");
    File log = new File("/root/UpdateLog.txt");
    long logSize = log.length();
    net.runOnyxxUpdates();
    for (int i = 0; i < 100 && log.length() == logSize; i++) Thread.sleep(100);
    can();
    System.out.println("  /root/upgrade/OnyxxUpdate.bash:\n" + read("/root/upgrade/OnyxxUpdate.bash").replaceAll("(?m)^", "    "));
    String[] lines = read(log.getPath()).split("\n");
    System.out.println("  /root/UpdateLog.txt, last line: " + lines[lines.length - 1]);

    step("stop the station");
    station.stop();
    can();
    System.out.println("  heartbeat: " + read(HEARTBEAT));
  }

  static void step(String s) { System.out.println("\n== " + s); }

  static void network(BOnyxxNetwork net) {
    System.out.println("  network: " + net.getStatus() + cause(net.getFaultCause()) + ", firmware " + net.getFirmwareVersion() + ", enabled " + net.getEnabled());
    for (BOnyxxDevice d : net.getOnyxxDevices()) System.out.println("  device " + d.getName() + ": " + d.getStatus() + cause(d.getFaultCause()));
  }

  static void points(BOnyxxDevice dev) {
    for (BControlPoint p : dev.getPoints().getPoints()) {
      BOnyxxProxyExt ext = (BOnyxxProxyExt)p.getProxyExt();
      String mode = new File(ext.getFullPointPath(), "mode").exists() ? ", mode file: " + read(ext.getFullPointPath() + "/mode") : "";
      System.out.println("  " + p.getName() + " (" + ext.getPointType().getTag() + " " + ext.getPortAddress() + "): " + text(p, p.getOutStatusValue()) + ", raw " + ext.getRaw() + mode);
    }
  }

  /** A value as the engineer sees it: numbers with the point's units, booleans as on or off. */
  static String text(BControlPoint p, BStatusValue v) {
    if (v == null) return "-";
    if (v instanceof BStatusBoolean) return (((BStatusBoolean)v).getValue() ? "on " : "off ") + v.getStatus();
    Object u = p.getFacets().get("units");
    return String.format("%.2f", ((BStatusNumeric)v).getValue()) + (u instanceof BUnit ? " " + ((BUnit)u).getSymbol() : "") + " " + v.getStatus();
  }

  /** Prints the CAN log lines written since the last call. */
  static void can() throws Exception {
    if (!new File(canLog).exists()) {
      System.out.println("  (no CAN log " + canLog + ": is stubs/bin first on PATH?)");
      return;
    }
    try (RandomAccessFile f = new RandomAccessFile(canLog, "r")) {
      f.seek(canSeen);
      for (String l; (l = f.readLine()) != null;) System.out.println("  CAN: " + l);
      canSeen = f.getFilePointer();
    }
  }

  static String cause(String s) { return s.isEmpty() ? "" : " " + s; }

  static String names(MgrTypeInfo[] types) {
    StringBuilder sb = new StringBuilder();
    for (MgrTypeInfo t : types) sb.append(sb.length() > 0 ? ", " : "").append(t.getDisplayName());
    return sb.toString();
  }

  static String read(String file) {
    try {
      return new String(Files.readAllBytes(Paths.get(file))).trim();
    } catch (Exception e) {
      return "(cannot read " + file + ")";
    }
  }
}
