// Stand-in for the host framework's javax.baja.driver.point.BProxyExt.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * The proxy of a point in a device. readOk(value) passes the device value through the conversion
 * to the point's out; setting a writable point passes its out through the conversion to
 * getWriteValue() and calls write(). The proxy is subscribed (readSubscribed) while it runs.
 */
public abstract class BProxyExt extends BAbstractProxyExt {
  static final Log LOG = Log.getLog("driver.point");

  public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property deviceFacets = newProperty(0, BFacets.NULL, null);
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public BFacets getDeviceFacets() { return (BFacets)get(deviceFacets); }
  public void setDeviceFacets(BFacets v) { set(deviceFacets, v, null); }
  public BProxyConversion getConversion() { return (BProxyConversion)get(conversion); }
  public void setConversion(BProxyConversion v) { set(conversion, v, null); }

  private volatile BStatusValue readValue;
  private volatile BStatusValue writeValue;
  private volatile BStatusValue proxyValue;
  private volatile boolean configFault;
  private volatile boolean readFault;
  private volatile boolean writeFault;

////////////////////////////////////////////////////////////////
// Parents
////////////////////////////////////////////////////////////////

  public BDeviceNetwork getNetwork() {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }

  public BDevice getDevice() {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BDevice) return (BDevice)c;
    return null;
  }

  public BPointDeviceExt getDeviceExt() {
    for (BComplex c = getParent(); c != null; c = c.getParent()) if (c instanceof BPointDeviceExt) return (BPointDeviceExt)c;
    return null;
  }

  public abstract Type getDeviceExtType();

  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void started() throws Exception {
    // This stub calls readSubscribed once on start and readUnsubscribed on stop, so the proxy
    // counts as subscribed for as long as it runs, unlike the framework, where these calls follow
    // the point's subscription by views, links and the like.
    try { readSubscribed(null); } catch (Exception e) { LOG.error("readSubscribed failed: " + getSlotPath(), e); }
  }

  public void stopped() throws Exception {
    try { readUnsubscribed(null); } catch (Exception e) { LOG.error("readUnsubscribed failed: " + getSlotPath(), e); }
  }

  public void readSubscribed(javax.baja.sys.Context cx) throws Exception {}

  public void readUnsubscribed(javax.baja.sys.Context cx) throws Exception {}

  /** Writes getWriteValue() to the device; true if done. */
  public boolean write(javax.baja.sys.Context cx) throws Exception { return false; }

////////////////////////////////////////////////////////////////
// Read and write results
////////////////////////////////////////////////////////////////

  public BStatusValue getReadValue() { return readValue; }

  /** The value to write, in device terms. */
  public BStatusValue getWriteValue() {
    if (writeValue == null && getParentPoint() != null) prepareWrite(getParentPoint().getOutStatusValue());
    return writeValue;
  }

  public BStatusValue getProxyValue() { return proxyValue; }

  public void readOk(BStatusValue v) {
    readValue = v;
    BControlPoint p = getParentPoint();
    BStatusValue pv = (BStatusValue)(p == null ? v : p.getOutStatusValue()).newCopy();
    try {
      getConversion().convertDeviceToProxy(this, v, pv);
    } catch (Exception e) {
      readFail(String.valueOf(e.getMessage()));
      return;
    }
    proxyValue = pv;
    readFault = false;
    updateStatus(null);
    update();
  }

  public void readFail(String cause) {
    readFault = true;
    updateStatus(cause);
    BControlPoint p = getParentPoint();
    if (p == null) return;
    BStatusValue pv = (BStatusValue)(proxyValue != null ? proxyValue : p.getOutStatusValue()).newCopy();
    pv.setStatus(BStatus.fault);
    proxyValue = pv;
    update();
  }

  /** Clears a read fault. */
  public void readReset() {
    readFault = false;
    updateStatus(null);
  }

  public void writeOk(BStatusValue v) {
    writeFault = false;
    updateStatus(null);
  }

  public void writeFail(String cause) {
    writeFault = true;
    updateStatus(cause);
  }

  /** Status from the proxy's state: disabled if not enabled, fault on a config, read or write fault. */
  private void updateStatus(String cause) {
    boolean fault = isConfigFault() || readFault || writeFault;
    if (cause != null) setString(faultCause, cause, null);
    else if (!fault) setString(faultCause, "", null);
    // Status here carries only disabled and fault, unlike the framework, where a proxy also shows
    // down while its device is down.
    setStatus(BStatus.make((getEnabled() ? 0 : BStatus.DISABLED) | (fault ? BStatus.FAULT : 0)));
  }

  public void configOk() { configFault = false; }

  public void configFail(String cause) {
    configFault = true;
    readFail(cause);
  }

  public boolean isConfigFault() { return configFault; }

  /** A read point takes the proxy value as its out; a writable keeps the value set on it. */
  private void update() {
    BControlPoint p = getParentPoint();
    if (p != null && !(p instanceof BIWritablePoint)) p.execute();
  }

  private void prepareWrite(BStatusValue out) {
    BStatusValue wv = (BStatusValue)out.newCopy();
    try {
      getConversion().convertProxyToDevice(this, out, wv);
    } catch (Exception e) {
      wv.copyFrom(out);
    }
    writeValue = wv;
  }

  public void pointWritten(BStatusValue out) {
    prepareWrite(out);
    if (!isRunning() || !getEnabled() || getMode() != BReadWriteMode.readWrite) return;
    try {
      write(null);
    } catch (Exception e) {
      writeFail(String.valueOf(e.getMessage()));
    }
  }
}
