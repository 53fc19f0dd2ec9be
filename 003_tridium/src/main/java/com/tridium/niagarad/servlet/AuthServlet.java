package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.http.Authenticator;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XWriter;

import java.io.IOException;

/**
 * GET /auth reports how the daemon authenticates:
 * &lt;authInfo&gt;&lt;auth type="scheme/domain type" stationIsAdmin=".."&gt;, with
 * &lt;user name=".."/&gt; for the daemon.properties credential ("digest/file").
 * GET /auth?update=true&amp;authtype=..&amp;user=..&amp;password=.. sets that credential and saves it
 * to daemon.properties; an empty value, or an authtype other than the daemon's, gets 400.
 */
public class AuthServlet extends DaemonServlet {

    public AuthServlet() {
        super("auth");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        Authenticator auth = getServer().getAuthenticator();
        // E.g. "digest/file": the scheme and the domain type joined by a slash.
        String type = auth.getScheme() + "/" + auth.getDomain().getDomainType();
        boolean file = auth.getDomain().getDomainType().equals("file");

        // Updates only when update is "true", ignoring case.
        if (Boolean.valueOf(query.get("update", "false")).booleanValue()) {
            String authtype = query.get("authtype", "");
            String user = query.get("user", "");
            String password = query.get("password", "");
            // Only a file domain takes the update. authtype must equal the daemon's own type
            // ignoring case, and an empty user or password is refused.
            if (!file || !authtype.equalsIgnoreCase(type) || user.length() == 0 || password.length() == 0)
                return 400;
            // Set under the props lock so that other code locking props never sees a new user with
            // the old password.
            synchronized(NiagaraDaemon.props) {
                NiagaraDaemon.props.setProperty("user", user);
                NiagaraDaemon.props.setProperty("password", password);
            }
            try {
                // On a failed save the new values stay in memory for this run; the 500 only
                // reports that the file was not written.
                NiagaraDaemon.saveProps();
            } catch(IOException e) {
                NiagaraDaemon.getFilter().error("auth: cannot save daemon.properties: " + e);
                return 500;
            }
        }

        // stationIsAdmin: the daemon.properties user, the one stations use, has admin rights
        // (AuthenticationDomain); no other domain reports it here
        xout.prolog();
        // type is built from the daemon's own scheme and domain, never from the request.
        xout.w("<authInfo>\n<auth type=\"").w(type).w("\" stationIsAdmin=\"").w(String.valueOf(file)).w("\">\n");
        if (file)
            xout.w("<user name=\"").w(XWriter.safe(NiagaraDaemon.props.getProperty("user"))).w("\"/>\n");
        xout.w("</auth>\n</authInfo>\n");
        return 200;
    }
}
