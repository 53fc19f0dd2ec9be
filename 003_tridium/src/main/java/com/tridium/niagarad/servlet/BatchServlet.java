package com.tridium.niagarad.servlet;

import com.tridium.niagarad.http.Http;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * POST /batch runs several GETs in one request. The body holds one path (with its query) per
 * CRLF line, closed by an empty line; the answer is &lt;batch&gt; with one child per line, in
 * order: the root element the line's servlet answered, &lt;success statusCode="200"/&gt; for an
 * empty 200, or &lt;error code=".."/&gt;. Only DaemonServlets are run: a line naming a missing,
 * stopped or other servlet, or a path below the servlet name, gets code 404. GET gets 400.
 */
public class BatchServlet extends Servlet {

    public BatchServlet() {
        super("batch");
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        response.sendError(400);
    }

    public void doPost(HttpRequest request, HttpResponse response) {
        // The whole body is read by length, so a request without Content-Length gets 400.
        int len = request.getFieldInt("Content-Length", -1);
        if (len < 0) {
            response.sendError(400);
            return;
        }
        // The 100 goes out only after the length check, so a refused client sends no body.
        sendContinue(request, response);
        byte[] body = new byte[len];
        // A short body is refused rather than running a partial line.
        if (request.getInput().read(body, len) != len) {
            response.sendError(400);
            return;
        }

        XElem batch = new XElem("batch");
        // a bare CR belongs to its line
        String[] lines = new String(body, 0, len, StandardCharsets.UTF_8).split("\r\n");
        // Stops at the first empty line, so "/check\r\n\r\n/auth" runs only /check. A last line
        // without CRLF still runs.
        for (int i = 0; i < lines.length && lines[i].length() > 0; i++)
            batch.addContent(run(lines[i]));

        // the status may still be the 100 sent above
        response.setStatusCode(200);
        DaemonServlet.sendXml(response, batch);
    }

    /**
     * Runs one line's GET and returns the element that stands for its answer.
     */
    private XElem run(String line) {
        int q = line.indexOf('?');
        // Only the path is decoded; the query is left for getGetForm.
        String uri = Http.decodeUri((q == -1) ? line : line.substring(0, q));
        Servlet s = getServer().getServlet(Http.getServletName(uri));
        // Any rest after the servlet name, e.g. "/check/x", gets 404, so the path form of doGet
        // never runs here.
        if (!(s instanceof DaemonServlet) || s.getUriWithoutName(uri).length() > 0)
            return error(404);
        try {
            ByteBuffer bb = new ByteBuffer();
            XWriter xout = new XWriter(bb.getOutputStream());
            int status = ((DaemonServlet)s).doGet(null, getGetForm((q == -1) ? "" : line.substring(q + 1)), xout);
            xout.flush();
            if (status != 200)
                return error(status);
            byte[] b = bb.toByteArray();
            // An empty 200, as from cleardaemonoutput, becomes the success element.
            if (b.length == 0)
                return DaemonServlet.success();
            // Parsed back into an element so that it nests under batch. An unparseable answer or
            // any exception becomes error 500.
            return XParser.make(new ByteArrayInputStream(b)).parse();
        } catch(Exception e) {
            return error(500);
        }
    }

    private static XElem error(int code) {
        return new XElem("error").setAttr("code", String.valueOf(code));
    }
}
