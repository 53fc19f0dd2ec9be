package com.tridium.niagarad.servlet;

import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /check tells a client the daemon is up: &lt;success statusCode="200"/&gt;. The web server
 * closes the connection after each answer of this servlet.
 */
public class CheckServlet extends DaemonServlet {

    public CheckServlet() {
        super("check");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        // Reads no query, so any parameters are ignored.
        return writeSuccess(xout);
    }
}
