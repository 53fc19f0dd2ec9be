package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.license.LicenseManager;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.platform.PlatformInfo;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XWriter;

import java.io.IOException;
import java.util.Properties;
import java.util.TimeZone;

/**
 * GET /updatedaemon changes the daemon's settings and re-reads what it read at start, then
 * answers &lt;success statusCode="200"/&gt;.
 * allowStationRestart (true or false), failureRebootLimit, failureRebootLimitPeriod (ms), both
 * whole numbers from 0, installFlag (doc, runtime or ui) and port (0 to 65535) are checked (a bad
 * value gets 400 and changes nothing), put into the daemon's properties and saved to
 * daemon.properties.  The web server takes a new port at the next start; the port it listens on
 * now is no change.
 * reloadTz=true re-reads the host's time zone, reloadLicenses=true the licences and the app
 * limits they give, refreshSoftware=true the platform info.
 */
public class UpdateDaemonServlet extends DaemonServlet {

    public UpdateDaemonServlet() {
        super("updatedaemon");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        Properties changes = new Properties();
        for (int i = 0; i < SETTINGS.length; i++) {
            String value = query.get(SETTINGS[i], null);
            if (value == null)
                continue;
            if (!valid(SETTINGS[i], value))
                return 400;
            if (!value.equals(NiagaraDaemon.props.getProperty(SETTINGS[i])))
                changes.setProperty(SETTINGS[i], value);
        }
        // daemon.properties may say port=0, which picked the port the server listens on
        if (String.valueOf(getServer().getHttpPort()).equals(changes.getProperty("port")))
            changes.remove("port");
        if (!changes.isEmpty()) {
            NiagaraDaemon.props.putAll(changes);
            try {
                NiagaraDaemon.saveProps();
            } catch (IOException e) {
                NiagaraDaemon.getFilter().error("updatedaemon: cannot save daemon.properties: " + e);
                return 500;
            }
            NiagaraDaemon.getFilter().message("updatedaemon: saved " + changes);
        }

        if ("true".equals(query.get("reloadTz", null))) {
            // the JVM keeps the zone it found in user.timezone; cleared, it reads the host's again
            System.setProperty("user.timezone", "");
            TimeZone.setDefault(null);
            NiagaraDaemon.getFilter().message("updatedaemon: time zone " + TimeZone.getDefault().getID());
        }
        if ("true".equals(query.get("reloadLicenses", null))) {
            LicenseManager.reload(NiagaraDaemon.getFilter());
            PlatformInfo.getInstance().refreshMaxRunningAppCounts();
        }
        if ("true".equals(query.get("refreshSoftware", null))) {
            PlatformInfo pi = PlatformInfo.getInstance();
            synchronized (pi) {
                pi.init();
            }
        }

        return writeSuccess(xout);
    }

    private static boolean valid(String key, String value) {
        if (key.equals("allowStationRestart"))
            return value.equals("true") || value.equals("false");
        if (key.equals("installFlag"))
            return value.equals("doc") || value.equals("runtime") || value.equals("ui");
        try {
            long n = Long.parseLong(value);
            long max = key.equals("port") ? 65535 : key.equals("failureRebootLimit") ? Integer.MAX_VALUE : Long.MAX_VALUE;
            return n >= 0 && n <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static final String[] SETTINGS = { "allowStationRestart", "failureRebootLimit", "failureRebootLimitPeriod",
                                               "installFlag", "port" };
}
