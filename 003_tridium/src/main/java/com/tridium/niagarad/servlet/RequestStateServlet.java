package com.tridium.niagarad.servlet;

import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.util.RequestState;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /requeststate?requestId=&lt;id&gt; answers &lt;request id=".." state=".."/&gt; with the
 * state /report stored for that id, or "unknown"; with delete=true the id is then forgotten.
 * A missing or empty requestId gets 400.
 */
public class RequestStateServlet extends DaemonServlet {

    public RequestStateServlet() {
        super("requeststate");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        String requestId = query.get("requestId", "");
        if (requestId.length() == 0)
            return 400;
        // The state is read before any delete, so delete=true still answers the stored state that
        // once.
        String state = RequestState.getInstance().getRequestState(requestId);
        // Only "true", in any case, deletes.
        if (Boolean.valueOf(query.get("delete", "false")).booleanValue())
            RequestState.getInstance().removeRequest(requestId);
        XElem request = new XElem("request");
        request.setAttr("id", requestId);
        // An id never reported, or already deleted, answers "unknown".
        request.setAttr("state", (state == null) ? "unknown" : state);
        xout.prolog();
        request.write(xout);
        return 200;
    }
}
