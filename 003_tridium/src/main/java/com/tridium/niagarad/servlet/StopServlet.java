package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /stopdaemon answers &lt;success statusCode="200"/&gt;, then, from a thread of its own once
 * the answer is sent, stops the daemon (apps, servlets, listeners) and ends the process with 0.
 */
public class StopServlet extends DaemonServlet {

    public StopServlet() {
        super("stopdaemon");
    }

    /**
     * This writes only the success body; the stop itself is started by the HTTP-level doGet below.
     */
    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        return writeSuccess(xout);
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        super.doGet(request, response);
        // A request that did not succeed leaves the daemon running.
        if (response.getStatusCode() != 200)
            return;
        // the stop closes this connection, so the answer is sent first
        response.commit();
        // If stop() throws, the thread ends before System.exit and the process keeps running.
        new Thread("Niagarad:Stop") {
            public void run() {
                NiagaraDaemon.getInstance().stop();
                System.exit(0);
            }
        }.start();
    }
}
