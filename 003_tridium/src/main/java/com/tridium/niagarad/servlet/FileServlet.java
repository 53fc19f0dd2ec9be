package com.tridium.niagarad.servlet;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.file.DeleteFileStoreElement;
import com.tridium.niagarad.file.FileStoreElement;
import com.tridium.niagarad.file.FileTransaction;
import com.tridium.niagarad.file.HeapCachedFileStoreElement;
import com.tridium.niagarad.file.MkdirFileStoreElement;
import com.tridium.niagarad.file.UncachedFileStoreElement;
import com.tridium.niagarad.http.HttpDateFormat;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.io.SocketInput;
import com.tridium.niagarad.io.SocketOutput;
import com.tridium.niagarad.log.Log;
import com.tridium.niagarad.util.FileUtil;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.util.SortUtil;
import com.tridium.niagarad.xml.XElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * FileServlet ("niagara") serves the files under baja.home: /niagara/&lt;p&gt; is &lt;baja.home&gt;/&lt;p&gt;.
 * GET sends a file (File-CRC header with sendCrc=true), lists a directory (recurse, sendCrc,
 * sendPath), describes the file system with fsinfo=true, makes a directory with mkdir=true or
 * renames within the parent folder with rename=&lt;target&gt;; HEAD sends a file's headers; DELETE
 * removes a file or tree; POST uploads the body (201).
 * transaction=new (answered by a transactionId header) or current with transactionId stages a
 * mkdir, DELETE or POST in a FileTransaction; transaction=commit applies the staged changes in
 * order and transaction=abort drops them.
 */
public class FileServlet extends Servlet {

    public FileServlet() {
        super("niagara");
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        KeyedList query = getGetForm(request.getQuery());
        // "none", the default, works like "standalone": no transaction.
        String mode = query.get("transaction", "none");
        if (mode.equals("commit") || mode.equals("abort")) {
            FileTransaction t = FileTransaction.get(query.get("transactionId", null));
            if (t == null) {
                // An unknown transactionId cannot be committed or aborted.
                response.sendError(400);
                return;
            }
            boolean ok = true;
            if (mode.equals("commit"))
                ok = t.commit(getLog());
            else
                t.abort(getLog());
            // Both modes answer the same element; an abort is always reported as ok.
            sendXml(response, new XElem("transaction").setAttr("id", t.getId()).setAttr("state", mode.equals("commit") ? "committed" : "aborted"), ok);
            return;
        }
        // an unknown transaction is not found for GET
        FileTransaction t = getTransaction(mode, query);
        // "current" with an unknown id, or any unrecognized mode, gets 404.
        if (t == null && !isStandalone(mode)) {
            response.sendError(404);
            return;
        }
        // Null when the normalized path leaves baja.home, e.g. "/niagara/../x".
        File f = getFile(request);
        if (f == null) {
            response.sendError(403);
            return;
        }

        if (query.get("mkdir", "false").equals("true")) {
            // Does not require that f exist; done at once, or staged in t.
            MkdirFileStoreElement e = new MkdirFileStoreElement(f.getPath());
            boolean ok = stage(t, e, response);
            sendXml(response, new XElem("directory").setAttr("name", f.getName()), ok);
        } else if (query.containsKey("rename")) {
            // a rename takes effect at once, so it cannot be staged
            if (t != null) {
                response.sendError(400);
                return;
            }
            if (!f.exists()) {
                response.sendError(404);
                return;
            }
            // Resolved against the parent, so rename=b.txt on /a/x.txt gives /a/b.txt. A target
            // that leaves baja.home is refused, and so is renaming baja.home itself.
            File target = inHome(new File(f.getParentFile(), query.get("rename", "")).toPath());
            if (target == null || f.equals(getHome())) {
                response.sendError(403);
                return;
            }
            // Lets the target name a subfolder that does not exist yet.
            target.getParentFile().mkdirs();
            boolean ok = f.renameTo(target);
            sendXml(response, new XElem(target.isDirectory() ? "directory" : "file").setAttr("name", target.getName()), ok);
        } else if (!f.exists()) {
            response.sendError(404);
        } else if (query.get("fsinfo", "false").equals("true")) {
            IPlatformProvider p = NiagaraDaemon.getPlatformProvider();
            String path = f.getPath();
            XElem fs = new XElem("filesystem");
            // String.valueOf turns a null name into "null", not an exception.
            fs.setAttr("root", String.valueOf(p.getFileSystemName(path)));
            // KB rounded down and capped by toInt: 3 TiB is 3,221,225,472 KB, which is sent as
            // 2147483647.
            fs.setAttr("totalKb", toInt(p.getTotalBytes(path) / 1024));
            fs.setAttr("freeKb", toInt(p.getFreeBytes(path) / 1024));
            fs.setAttr("blockSize", toInt(p.getBlockSize(path)));
            fs.setAttr("currentFileCount", toInt(p.getCurrentFileCount(path)));
            fs.setAttr("maxFileCount", toInt(p.getMaxFileCount(path)));
            sendXml(response, fs, true);
        } else if (f.isDirectory()) {
            boolean path = query.get("sendPath", "false").equals("true");
            XElem dir = list(f, query.get("recurse", "false").equals("true"),
                             query.get("sendCrc", "false").equals("true"), path);
            // baja.home is named "/" rather than by its folder name.
            dir.setAttr("name", f.equals(getHome()) ? "/" : f.getName());
            if (path)
                dir.setAttr("path", getPath(f));
            sendXml(response, dir, true);
        } else {
            // False means setFileHeaders has already sent a 500.
            if (!setFileHeaders(f, query, response))
                return;
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                SocketOutput out = response.getOutput();
                byte[] buf = new byte[4096];
                for (int n = in.read(buf); n != -1; n = in.read(buf))
                    out.write(buf, n);
                in.close();
            } catch(IOException e) {
                getLog().error("niagara: error reading '" + f.getPath() + "': " + e);
                // The headers are already sent, so closing the connection is the only signal left
                // to the client.
                response.setField("Connection", "close");
            }
        }
    }

    public void doHead(HttpRequest request, HttpResponse response) {
        File f = getFile(request);
        // HEAD answers 404 both for a path outside baja.home and for a missing file; GET answers
        // 403 for the first.
        if (f == null || !f.exists()) {
            response.sendError(404);
            return;
        }
        setFileHeaders(f, getGetForm(request.getQuery()), response);
    }

    public void doDelete(HttpRequest request, HttpResponse response) {
        KeyedList query = getGetForm(request.getQuery());
        String mode = query.get("transaction", "none");
        FileTransaction t = getTransaction(mode, query);
        // DELETE answers an unknown transaction with 400, not 404 as GET does.
        if (t == null && !isStandalone(mode)) {
            response.sendError(400);
            return;
        }
        File f = getFile(request);
        // baja.home itself is never deleted.
        if (f == null || f.equals(getHome())) {
            response.sendError(403);
            return;
        }
        // a missing path has nothing to delete, which is a success
        DeleteFileStoreElement e = DeleteFileStoreElement.make(f.getPath());
        // A missing path still goes through stage, so a transaction gets its transactionId header.
        boolean ok = (e == null) ? stage(t, null, response) : stage(t, e, response);
        sendXml(response, new XElem("delete").setAttr("name", f.getName()), ok);
    }

    public void doPost(HttpRequest request, HttpResponse response) {
        KeyedList query = getGetForm(request.getQuery());
        String mode = query.get("transaction", "none");
        FileTransaction t = getTransaction(mode, query);
        File f = getFile(request);
        int len = request.getFieldInt("Content-Length", -1);
        // everything is checked before the 100, since the client sends no body after an error
        if ((t == null && !isStandalone(mode)) || f == null || f.isDirectory() || len < 0) {
            response.sendError(400);
            return;
        }
        // A staged upload is held in the heap until commit, so room is checked before the 100 and
        // a refused client sends no body.
        if (t != null && !HeapCachedFileStoreElement.isCacheStorageAvailable(len)) {
            response.sendError(503);
            return;
        }
        sendContinue(request, response);

        FileStoreElement e;
        if (t == null) {
            // Parent folders are made at once only for an immediate write.
            f.getParentFile().mkdirs();
            e = new UncachedFileStoreElement(f.getPath(), len);
        } else {
            e = new HeapCachedFileStoreElement(f.getPath(), len);
        }
        SocketInput in = request.getInput();
        byte[] buf = new byte[4096];
        int left = len;
        while (left > 0) {
            // Reads no more than what is left, so bytes past the body stay on the connection.
            int n = in.read(buf, Math.min(left, buf.length));
            // n <= 0 means the body ended early; a short write by the element stops the copy too.
            if (n <= 0 || e.write(buf, n, getLog()) != n)
                break;
            left -= n;
        }
        // Any shortfall aborts the element and answers 400.
        if (left > 0) {
            e.abort(getLog());
            response.sendError(400);
            return;
        }
        if (stage(t, e, response))
            response.sendError(201);
        else
            response.sendError(500);
    }

/*
 ************************************************************************
 ** private methods
 ************************************************************************
*/

    private static boolean isStandalone(String mode) {
        return mode.equals("none") || mode.equals("standalone");
    }

    /**
     * Returns a new transaction for "new", the open one of transactionId for "current", else null.
     */
    private static FileTransaction getTransaction(String mode, KeyedList query) {
        // "new" makes a transaction on every call, even when the request is refused later.
        if (mode.equals("new"))
            return FileTransaction.make();
        if (mode.equals("current"))
            return FileTransaction.get(query.get("transactionId", null));
        return null;
    }

    /**
     * Commits the element at once without a transaction, else stages it and, for a new
     * transaction, names it in the transactionId header.
     */
    private boolean stage(FileTransaction t, FileStoreElement e, HttpResponse response) {
        // Without a transaction the element is committed at once; a null element, meaning nothing
        // to delete, counts as success.
        if (t == null)
            return (e == null) || e.commit(getLog());
        if (e != null)
            t.add(e);
        // Set on every staged request, not only on the one that created the transaction.
        response.setField("transactionId", t.getId());
        return true;
    }

    static File getHome() {
        // Absolute and normalized so that inHome compares like forms. baja.home is read again on
        // every call.
        return new File(System.getProperty("baja.home")).getAbsoluteFile().toPath().normalize().toFile();
    }

    /**
     * Returns the file of the request's path under baja.home, or null for a path outside it.
     */
    private File getFile(HttpRequest request) {
        // The "." prefix keeps the uri relative. resolve() of an absolute "/a/b" would replace
        // home entirely; "./a/b" gives home/a/b.
        return inHome(getHome().toPath().resolve("." + getUriWithoutName(request.getUri())));
    }

    /**
     * Returns the path as a file if it lies under baja.home, else null.
     */
    static File inHome(Path p) {
        // Normalized first, so "home/a/../../x" no longer starts with home. startsWith compares
        // whole names, so "/opt/homeX" is not under "/opt/home".
        p = p.normalize();
        return p.startsWith(getHome().toPath()) ? p.toFile() : null;
    }

    /**
     * Returns the path of f below baja.home, "/" for baja.home itself.
     */
    private static String getPath(File f) {
        // baja.home itself relativizes to "", which gives "/".
        String rel = getHome().toPath().relativize(f.toPath()).toString();
        return "/" + rel.replace(File.separatorChar, '/');
    }

    /**
     * Sets Content-Type, Content-Length, Last-Modified and, with sendCrc=true, File-CRC.
     */
    private boolean setFileHeaders(File f, KeyedList query, HttpResponse response) {
        // Guessed from the file name's extension; an unknown one is sent as
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(f.getName());
        response.setField("Content-Type", (type == null) ? "application/octet-stream" : type);
        response.setField("Content-Length", String.valueOf(f.length()));
        response.setFieldTime("Last-Modified", f.lastModified());
        if (query.get("sendCrc", "false").equals("true")) {
            try {
                // Computing the CRC reads the whole file on every request that asks for it.
                response.setField("File-CRC", String.valueOf(FileUtil.getCrc(f)));
            } catch(IOException e) {
                response.sendError(500);
                return false;
            }
        }
        return true;
    }

    /**
     * Lists a directory's entries sorted by name: a file element each (name, size, lastModified,
     * crc and path as asked) and a directory element each, listed too when recurse is set.
     */
    private XElem list(File dir, boolean recurse, boolean crc, boolean path) {
        XElem d = new XElem("directory");
        String[] names = dir.list();
        // list() gives null for an unreadable directory, which lists as empty.
        if (names == null)
            return d;
        // Sorted so the order does not depend on the file system.
        SortUtil.sort(names);
        for (int i = 0; i < names.length; i++) {
            File c = new File(dir, names[i]);
            XElem e;
            if (c.isDirectory()) {
                // a linked directory is not entered, which keeps link loops out
                e = (recurse && !Files.isSymbolicLink(c.toPath())) ? list(c, true, crc, path) : new XElem("directory");
                e.setAttr("name", names[i]);
            } else {
                e = new XElem("file").setAttr("name", names[i]);
                // Sizes over 2 GiB are capped by toInt.
                e.setAttr("size", toInt(c.length()));
                e.setAttr("lastModified", HttpDateFormat.format(c.lastModified()));
                if (crc) {
                    long value = -1;
                    try {
                        value = FileUtil.getCrc(c);
                    } catch(IOException ex) {
                        // unreadable: -1
                    }
                    e.setAttr("crc", String.valueOf(value));
                }
            }
            if (path)
                e.setAttr("path", getPath(c));
            d.addContent(e);
        }
        return d;
    }

    /**
     * Sends the element as a text/xml answer: 200 when ok, else 500.
     */
    private static void sendXml(HttpResponse response, XElem elem, boolean ok) {
        if (ok)
            DaemonServlet.sendXml(response, elem);
        else
            response.sendError(500);
    }

    private static String toInt(long value) {
        // Caps at Integer.MAX_VALUE, so 5,000,000,000 is sent as 2147483647. Smaller values pass
        // unchanged.
        return String.valueOf(Math.min(value, Integer.MAX_VALUE));
    }

    private Log getLog() {
        return getServer().filter;
    }
}
