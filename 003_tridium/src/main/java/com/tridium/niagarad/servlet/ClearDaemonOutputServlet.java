package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /cleardaemonoutput empties the daemon's log buffer (what /getdaemonoutput sends) and
 * answers 200 with an empty body.
 */
public class ClearDaemonOutputServlet extends DaemonServlet {

    public ClearDaemonOutputServlet() {
        super("cleardaemonoutput");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        NiagaraDaemon.getLogBuffer().clear();
        // Writes nothing, so the answer has Content-Length 0 and no Content-Type; in a batch it
        // becomes the success element.
        return 200;
    }
}
