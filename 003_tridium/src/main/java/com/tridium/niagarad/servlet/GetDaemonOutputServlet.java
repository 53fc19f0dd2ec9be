/*
 * Streams the daemon's log buffer into a GET response, passing the optional follow and updatesonly
 * query parameters through to the buffer's streaming call.
 */
package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.util.KeyedList;

public class GetDaemonOutputServlet extends Servlet {

    public GetDaemonOutputServlet() {
        super("getdaemonoutput");
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        boolean follow, updatesOnly;

        String query = request.getQuery();
        if (query == null) {
            follow = true;
            updatesOnly = false;
        } else {
            KeyedList queryForm = getGetForm(query);
            // Boolean.valueOf maps any value other than a case-insensitive "true" to false, so
            // follow=yes disables following, while absent keys keep the no-query defaults.
            follow = Boolean.valueOf(queryForm.get("follow", "true")).booleanValue();
            updatesOnly = Boolean.valueOf(queryForm.get("updatesonly", "false")).booleanValue();
        }

        NiagaraDaemon.getLogBuffer().streamBufferContents(response.getOutput(), follow, updatesOnly);
    }
}
