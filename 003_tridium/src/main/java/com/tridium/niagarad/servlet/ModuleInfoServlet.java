/*
 * Builds the whole moduleList element in memory, with one item for each regular file in the
 * modules directory whose name ends in .jar or .sjar, ignoring case. The list is sorted by name
 * and written once at the end. Each jar is opened to look for its manifest entry. Any exception
 * while opening it or parsing the manifest marks that item corrupt instead of failing the request.
 */
package com.tridium.niagarad.servlet;

import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.FileUtil;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.util.SortUtil;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * GET /moduleInfo lists the modules in &lt;baja.home&gt;/modules (*.jar, *.sjar):
 * &lt;moduleList&gt;&lt;moduleItem path size status="ok|corrupt|nomanifest" [crc]/&gt;...&lt;/moduleList&gt;,
 * crc with sendCrc=true; with full=true each item holds its META-INF/module.xml root element.
 */
public class ModuleInfoServlet extends DaemonServlet {

    public ModuleInfoServlet() {
        super("moduleInfo");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        boolean crc = query.get("sendCrc", "false").equals("true");
        boolean full = query.get("full", "false").equals("true");
        XElem list = new XElem("moduleList");
        // When baja.home is unset, the parent is null, and java.io.File then resolves "modules"
        // against the working directory.
        File dir = new File(System.getProperty("baja.home"), "modules");
        String[] names = dir.list();
        // An unreadable or missing directory yields an empty list rather than an error.
        if (names == null)
            names = new String[0];
        SortUtil.sort(names);
        for (int i = 0; i < names.length; i++) {
            String lower = names[i].toLowerCase();
            File f = new File(dir, names[i]);
            if (!f.isFile() || !(lower.endsWith(".jar") || lower.endsWith(".sjar")))
                continue;
            XElem item = new XElem("moduleItem");
            item.setAttr("path", "modules/" + names[i]);
            // The size is capped at Integer.MAX_VALUE, so a 3 GB file reports 2147483647.
            item.setAttr("size", String.valueOf(Math.min(f.length(), Integer.MAX_VALUE)));
            XElem module = null;
            String status = "ok";
            try {
                ZipFile zip = new ZipFile(f);
                try {
                    ZipEntry entry = zip.getEntry("META-INF/module.xml");
                    if (entry == null)
                        status = "nomanifest";
                    else if (full)
                        module = XParser.make(zip.getInputStream(entry)).parse();
                } finally {
                    zip.close();
                }
            } catch(Exception e) {
                status = "corrupt";
            }
            item.setAttr("status", status);
            if (crc) {
                try {
                    // The CRC is read in a separate pass over the file. If that read fails, the
                    // status becomes corrupt even when the manifest check passed.
                    item.setAttr("crc", String.valueOf(FileUtil.getCrc(f)));
                } catch(IOException e) {
                    item.setAttr("status", "corrupt");
                }
            }
            if (module != null)
                item.addContent(module);
            list.addContent(item);
        }
        xout.prolog();
        list.write(xout);
        return 200;
    }
}
