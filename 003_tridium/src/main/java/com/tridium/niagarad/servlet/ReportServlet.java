package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.app.App;
import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.util.RequestState;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /report takes what an app reports: requestId=&lt;id&gt;&amp;state=&lt;state&gt; stores the
 * state of a request for /requeststate; station=&lt;name&gt; tells a starting or running app of that
 * name the daemon holds that it runs, with all the parameters (App.notifyRunning).  Answers
 * &lt;success statusCode="200"/&gt;; 400 without requestId or station, or for a requestId without
 * state.
 */
public class ReportServlet extends DaemonServlet {

    public ReportServlet() {
        super("report");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        String requestId = query.get("requestId", "");
        String station = query.get("station", "");
        // Either key is enough; both may come in one request.
        if (requestId.length() == 0 && station.length() == 0)
            return 400;
        // A requestId without state fails before any station is notified.
        if (requestId.length() > 0) {
            String state = query.get("state", "");
            if (state.length() == 0)
                return 400;
            RequestState.getInstance().updateRequest(requestId, state);
        }
        AppRegistry[] registries = NiagaraDaemon.getInstance().getRegistries();
        // An empty station skips every registry; otherwise each registry that holds an app of that
        // name is checked, not just the first.
        for (int i = 0; station.length() > 0 && i < registries.length; i++) {
            App app = registries[i].getApp(station);
            // Apps in any other status are not notified.
            if (app != null && (app.getStatus() == 1 || app.getStatus() == 2))
                app.notifyRunning(query);
        }
        return writeSuccess(xout);
    }
}
