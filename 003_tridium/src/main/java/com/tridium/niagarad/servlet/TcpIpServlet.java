package com.tridium.niagarad.servlet;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * GET /tcpip answers the platform provider's TCP/IP settings document (root tcpIpSettings: host
 * name, domain, gateway, DNS hosts and the adapters).  A POST of such a document hands it to the
 * provider's setHostSettingsXML and each of its adapters/adapter elements, by id, to
 * setAdapterSettingsXML: 200, or 400 for a body that is no tcpIpSettings document or a setting
 * the provider refuses.
 */
public class TcpIpServlet extends DaemonServlet {

    public TcpIpServlet() {
        super("tcpip");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        XElem settings;
        try {
            settings = XParser.make(NiagaraDaemon.getPlatformProvider().getHostSettingsXML()).parse();
        } catch (Exception e) {
            NiagaraDaemon.getFilter().error("tcpip: no settings document from the platform provider: " + e);
            return 500;
        }
        xout.prolog();
        settings.write(xout);
        return 200;
    }

    public void doPost(HttpRequest request, HttpResponse response) {
        // Guard against maliciously large documents.
        int contentLength = request.getFieldInt("Content-Length", -1);
        if ((contentLength <= 0) || (contentLength > MAX_LENGTH)) {
            response.sendError(400);
            return;
        }

        sendContinue(request, response);

        XElem settings;
        try {
            byte[] body = new byte[contentLength];
            settings = XParser.make(new ByteArrayInputStream(body, 0, request.getInput().read(body, body.length))).parse(false);
        } catch (Exception e) {
            response.sendError(400);
            return;
        }
        if (!settings.name().equals("tcpIpSettings")) {
            response.sendError(400);
            return;
        }

        IPlatformProvider p = NiagaraDaemon.getPlatformProvider();
        if (p.setHostSettingsXML(toString(settings)) != 0) {
            response.sendError(400);
            return;
        }
        XElem adapters = settings.elem("adapters");
        XElem[] adapter = (adapters == null) ? new XElem[0] : adapters.elems("adapter");
        for (int i = 0; i < adapter.length; i++) {
            if (p.setAdapterSettingsXML(adapter[i].get("id", ""), toString(adapter[i])) != 0) {
                response.sendError(400);
                return;
            }
        }
        response.setStatusCode(200);
        response.setFieldInt("Content-Length", 0);
    }

    private static String toString(XElem e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XWriter xw = new XWriter(out);
            e.write(xw);
            xw.flush();
            return out.toString("UTF-8");
        } catch (IOException x) {
            // UTF-8 is always there
            throw new IllegalStateException(x);
        }
    }

    private static final int MAX_LENGTH = 65536;
}
