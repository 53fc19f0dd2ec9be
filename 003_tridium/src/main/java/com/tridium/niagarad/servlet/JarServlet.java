/*
 * Splits the request path at the first ".jar/" into a jar path and an entry name. It resolves the
 * jar under the home directory through FileServlet's getHome and inHome helpers, where a null
 * result or a non-file counts as not found. It then reads the whole entry into memory and answers
 * with its bytes. Because the entry is buffered first, the exact Content-Length is known before
 * any header is set.
 */
package com.tridium.niagarad.servlet;

import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * JarServlet ("jars") serves one entry of a jar under baja.home:
 * GET /jars/niagara/&lt;path of the jar&gt;/&lt;entry&gt;. A path without the niagara prefix or
 * without a .jar segment gets 400, a missing jar or entry 404.
 */
public class JarServlet extends Servlet {

    public JarServlet() {
        super("jars");
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        String uri = getUriWithoutName(request.getUri());
        // The match ignores case and only the first occurrence counts, e.g.
        // "/niagara/modules/a.jar/x/y.txt" gives 18, so end is 22, the jar path is
        // "/niagara/modules/a.jar" and the entry is "x/y.txt".
        int jar = uri.toLowerCase().indexOf(".jar/");
        // With no ".jar/" the whole path is the jar path, so a path ending in ".jar" passes this
        // check and is refused as an empty entry name further down, after the jar itself is found.
        int end = (jar == -1) ? uri.length() : jar + 4;
        if (!uri.startsWith("/niagara/") || !uri.substring(0, end).toLowerCase().endsWith(".jar")) {
            response.sendError(400);
            return;
        }
        // Dropping "/niagara" and prepending "." makes the rest a relative path, e.g.
        // "./modules/a.jar", so it resolves below the home directory.
        File f = FileServlet.inHome(FileServlet.getHome().toPath().resolve("." + uri.substring("/niagara".length(), end)));
        if (f == null || !f.isFile()) {
            response.sendError(404);
            return;
        }
        // end + 1 skips the slash after ".jar".
        String name = (end < uri.length()) ? uri.substring(end + 1) : "";
        if (name.length() == 0) {
            response.sendError(400);
            return;
        }

        ByteBuffer bb = new ByteBuffer();
        try {
            // The finally block closes the zip on every path, including the 404 return for a
            // missing or directory entry.
            ZipFile zip = new ZipFile(f);
            try {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null || entry.isDirectory()) {
                    response.sendError(404);
                    return;
                }
                InputStream in = zip.getInputStream(entry);
                FileUtil.pipe(in, bb.getOutputStream());
                in.close();
            } finally {
                zip.close();
            }
        } catch(IOException e) {
            response.sendError(500);
            return;
        }
        byte[] b = bb.toByteArray();
        // The type is guessed from the entry name's ending, and application/octet-stream is used
        // when no guess is made.
        String type = URLConnection.guessContentTypeFromName(name);
        response.setField("Content-Type", (type == null) ? "application/octet-stream" : type);
        response.setFieldInt("Content-Length", b.length);
        response.getOutput().write(b, b.length);
    }
}
