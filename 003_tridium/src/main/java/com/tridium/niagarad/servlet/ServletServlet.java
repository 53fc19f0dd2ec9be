/*
 * Asks the server that hosts this servlet for its registered servlets. It writes each one's name
 * and state, read one servlet at a time, into a servlets element in the order the server returns
 * them.
 */
package com.tridium.niagarad.servlet;

import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /servlets lists the registered servlets:
 * &lt;servlets&gt;&lt;servlet name=".." state="running|idle|stopping"/&gt;...&lt;/servlets&gt;
 */
public class ServletServlet extends DaemonServlet {

    public ServletServlet() {
        super("servlets");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        XElem list = new XElem("servlets");
        // The array comes from getServer(), so the list reflects the servlets registered with that
        // server when the request runs.
        Servlet[] servlets = getServer().getServlets();
        for (int i = 0; i < servlets.length; i++) {
            XElem e = new XElem("servlet");
            e.setAttr("name", servlets[i].getName());
            e.setAttr("state", servlets[i].getState());
            list.addContent(e);
        }
        xout.prolog();
        list.write(xout);
        return 200;
    }
}
