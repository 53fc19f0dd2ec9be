package com.tridium.niagarad.servlet;

import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

import java.io.IOException;

/**
 * A servlet whose GET writes an XML answer: doGet(eh, query, xout) gets the parsed query and
 * returns the status; a 200 sends what it wrote to xout, any other status an error page. A
 * servlet with sub-paths overrides doGet(eh, path, query, xout) instead.
 */
public abstract class DaemonServlet extends Servlet {

    public DaemonServlet(String name) {
        super(name);
    }

    public abstract int doGet(ErrorHandler eh, KeyedList query, XWriter xout);

    /**
     * Answers a GET whose uri goes on after the servlet name: path is that rest ("" or e.g.
     * "/get"). By default the path is ignored.
     */
    public int doGet(ErrorHandler eh, String path, KeyedList query, XWriter xout) {
        // Ignoring the path means "/check/x" answers as "/check".
        return doGet(eh, query, xout);
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        // Buffered so that a non-200 status can still send a clean error page; the partial XML is
        // dropped.
        ByteBuffer bb = new ByteBuffer();
        XWriter xout;
        try {
            xout = new XWriter(bb.getOutputStream());
        } catch(IOException e) {
            response.sendError(500);
            return;
        }

        // no servlet reports through an ErrorHandler, so none is given
        int status = doGet(null, getUriWithoutName(request.getUri()), getGetForm(request.getQuery()), xout);
        // Flushed before the status check and toByteArray, so the buffer holds everything written.
        xout.flush();
        if (status != 200) {
            response.sendError(status);
            return;
        }

        byte[] b = bb.toByteArray();
        // Content-Length is always sent, 0 for an empty answer.
        response.setFieldInt("Content-Length", b.length);
        // Content-Type only when there is a body.
        if (b.length > 0) {
            response.setField("Content-Type", "text/xml");
            response.getOutput().write(b, b.length);
        }
    }

    /**
     * Returns the success document's root: &lt;success statusCode="200"/&gt;.
     */
    static XElem success() {
        return new XElem("success").setAttr("statusCode", "200");
    }

    /**
     * Writes the success document to xout and returns 200.
     */
    static int writeSuccess(XWriter xout) {
        xout.prolog();
        success().write(xout);
        return 200;
    }

    /**
     * Sends the element as a text/xml answer with its Content-Length.
     */
    static void sendXml(HttpResponse response, XElem elem) {
        ByteBuffer bb = new ByteBuffer();
        try {
            XWriter xout = new XWriter(bb.getOutputStream());
            xout.prolog();
            elem.write(xout);
            // Flushed before toByteArray reads the buffer.
            xout.flush();
        } catch(IOException e) {
            response.sendError(500);
            return;
        }
        byte[] b = bb.toByteArray();
        response.setField("Content-Type", "text/xml");
        response.setFieldInt("Content-Length", b.length);
        response.getOutput().write(b, b.length);
    }
}
