/*
 * Gathers one XML snapshot of the host and writes it in one piece. Settings, limits and part
 * elements come from the PlatformInfo instance, the brand comes from the license check, and live
 * readings come from the platform provider. Everything that reads PlatformInfo runs under a lock
 * on that instance, so an optional reset and the copy see one state. The CPU, memory, filesystem
 * and time zone readings are taken after the lock is released.
 */
package com.tridium.niagarad.servlet;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.license.Feature;
import com.tridium.niagarad.license.LicenseManager;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.log.NullLog;
import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

import java.util.Properties;

/**
 * GET /platformInfo describes this host: a platformInfo element whose attributes are the host id,
 * the licensed brand, the architecture, the app limits and the daemon's settings (from
 * daemon.properties, else the platform's default), and whose children are the platform's parts
 * (os, vm, nre, arch, model, ...), cpu, physicalMemory, filesystems and tzSupport.
 * With reset=true the platform info and its running app counts are read again first.
 */
public class PlatformInfoServlet extends DaemonServlet {

    public PlatformInfoServlet() {
        super("platformInfo");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        PlatformInfo pi = PlatformInfo.getInstance();
        IPlatformProvider p = NiagaraDaemon.getPlatformProvider();
        Properties props = NiagaraDaemon.props;
        // When no brand feature is found this is null, and brandId below is then written as an
        // empty string.
        Feature brand = LicenseManager.getInstance(NullLog.getInstance()).checkFeature("Tridium", "brand");

        XElem info = new XElem("platformInfo");
        // the lock keeps a reset from replacing the parts while they are copied
        synchronized (pi) {
            // Only the exact lowercase "true" triggers a reset, so "TRUE" does not, unlike the
            // Boolean.valueOf test used by other servlets.
            if ("true".equals(query.get("reset", null)))
                pi.init();
            info.setAttr("hostId", p.getHostID());
            info.setAttr("brandId", (brand == null) ? "" : brand.get("brand.id", ""));
            info.setAttr("arch", PlatformInfo.archName());
            // Properties.getProperty falls back to the default only when the key is absent, so a
            // key set to an empty value in daemon.properties is reported as empty.
            info.setAttr("installFlag", props.getProperty("installFlag", pi.installFlagDefault()));
            info.setAttr("stripLineNumbers", props.getProperty("stripLineNumbers", String.valueOf(pi.stripLineNumbersDefault())));
            // The four app limits come straight from PlatformInfo and have no property override.
            info.setAttr("maxStations", String.valueOf(pi.getMaxStations()));
            info.setAttr("maxSedonaApps", String.valueOf(pi.getMaxSedonaApps()));
            info.setAttr("maxRunningStations", String.valueOf(pi.getMaxRunningStations()));
            info.setAttr("maxRunningSedonaApps", String.valueOf(pi.getMaxRunningSedonaApps()));
            info.setAttr("allowStationRestart", props.getProperty("allowStationRestart", String.valueOf(pi.allowStationRestartDefault())));
            // 0: no reboot after failures
            info.setAttr("failureRebootLimit", props.getProperty("failureRebootLimit", "0"));
            info.setAttr("failureRebootLimitPeriod", props.getProperty("failureRebootLimitPeriod", "0"));
            info.setAttr("configDistFileName", props.getProperty("configDistFileName", ""));
            info.setAttr("sedonaSupported", String.valueOf(pi.sedonaSupported()));
            info.setAttr("sedonaEnabled", props.getProperty("sedonaEnabled", String.valueOf(pi.sedonaEnabledDefault())));
            // This default is a fixed "true", not a platform default.
            info.setAttr("niagaraStationsEnabled", props.getProperty("niagaraStationsEnabled", "true"));
            info.setAttr("niagaraR2Supported", String.valueOf(pi.niagaraR2Supported()));
            // The default equals R2 support, so a platform without R2 reports false unless
            // daemon.properties says otherwise.
            info.setAttr("niagaraR2Enabled", props.getProperty("niagaraR2Enabled", String.valueOf(pi.niagaraR2Supported())));

            XElem[] parts = pi.getPartElems();
            for (int i = 0; i < parts.length; i++) {
                // Null part slots are skipped, so only the parts the platform filled appear as
                // children.
                if (parts[i] == null)
                    continue;
                // the platforms describe the vm in "desc"; its readers look for "description"
                if (parts[i].name().equals("vm") && parts[i].get("description") == null)
                    parts[i].setAttr("description", parts[i].get("desc", ""));
                info.addContent(parts[i]);
            }
        }

        // These readings are taken outside the lock and can change between calls.
        XElem cpu = new XElem("cpu");
        cpu.setAttr("nCpus", String.valueOf(p.getNumberCPUs()));
        cpu.setAttr("currentUtilization", String.valueOf(p.getCurrentCPUUtilization()));
        cpu.setAttr("overallUtilization", String.valueOf(p.getOverallCPUUtilization()));
        info.addContent(cpu);

        XElem mem = new XElem("physicalMemory");
        mem.setAttr("freeBytes", String.valueOf(p.getFreePhysicalMemoryBytes()));
        mem.setAttr("totalBytes", String.valueOf(p.getTotalPhysicalMemoryBytes()));
        info.addContent(mem);

        XElem fses = new XElem("filesystems");
        String[] names = p.getAllFileSystemNames();
        // A null name array leaves an empty filesystems element instead of failing.
        for (int i = 0; names != null && i < names.length; i++) {
            XElem fs = new XElem("filesystem");
            fs.setAttr("name", names[i]);
            fs.setAttr("blockSize", String.valueOf(p.getBlockSize(names[i])));
            fs.setAttr("totalBytes", String.valueOf(p.getTotalBytes(names[i])));
            fs.setAttr("freeBytes", String.valueOf(p.getFreeBytes(names[i])));
            fs.setAttr("maxFileCount", String.valueOf(p.getMaxFileCount(names[i])));
            fs.setAttr("currentFileCount", String.valueOf(p.getCurrentFileCount(names[i])));
            fs.setAttr("isFlash", String.valueOf(p.isFlash(names[i])));
            fses.addContent(fs);
        }
        info.addContent(fses);

        // setAttr's result is used directly as the child element, so the element is built and
        // added in one step.
        info.addContent(new XElem("tzSupport").setAttr("dayMode", String.valueOf(p.getNativeDSTSupportLevel())));

        xout.prolog();
        info.write(xout);
        return 200;
    }
}
