package com.tridium.niagarad.servlet;

import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;

import java.nio.charset.StandardCharsets;

/**
 * The default servlet, named "": GET / answers a short text page naming the daemon. The web
 * server hands it every request whose servlet name is not registered, and it answers those 404.
 */
public class DefaultServlet extends Servlet {

    public DefaultServlet() {
        super("");
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        // Any other uri, such as that of an unregistered servlet, gets 404.
        if (!request.getUri().equals("/")) {
            response.sendError(404);
            return;
        }
        // The page is ASCII, so its byte count equals its character count.
        byte[] b = PAGE.getBytes(StandardCharsets.US_ASCII);
        response.setField("Content-Type", "text/plain");
        response.setFieldInt("Content-Length", b.length);
        response.getOutput().write(b, b.length);
    }

    private static final String PAGE = "niagarad: the platform daemon\n";
}
