package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.log.FilteredLogBundle;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XWriter;

/**
 * The daemon's log filter levels (0 trace to 3 error), on NiagaraDaemon.filterBundle:
 * GET /logfilter/get lists &lt;filters&gt;&lt;filter name=".." value=".."/&gt;...&lt;/filters&gt;;
 * GET /logfilter/status gives &lt;status forceLevel=".." saveTime=".."/&gt;;
 * GET /logfilter/set?name=level[&amp;save=true] sets levels (400 for a level that is not 0..3);
 * POST /logfilter/save writes the levels to daemon/logfilters.properties (a GET gets 405).
 */
public class FilteredLogServlet extends DaemonServlet {

    public FilteredLogServlet() {
        super("logfilter");
    }

    /**
     * The plain query form runs as an empty path, which matches none of the branches below and so
     * always gets 404.
     */
    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        return doGet(eh, "", query, xout);
    }

    public int doGet(ErrorHandler eh, String path, KeyedList query, XWriter xout) {
        FilteredLogBundle bundle = NiagaraDaemon.filterBundle;
        if (path.equalsIgnoreCase("/get")) {
            xout.prolog();
            xout.w("<filters>\n");
            FilteredLogBundle.FilteredLogIterator it = new FilteredLogBundle.FilteredLogIterator();
            bundle.getIterator(it);
            while (it.hasNext()) {
                FilteredLogBundle.FilteredLogRec rec = it.getNext();
                // The key is escaped for the attribute; the level is written as the filter holds
                // it.
                xout.w("<filter name=\"").w(XWriter.safe(rec.getKey())).w("\" value=\"").w(rec.getFilter().getFilterLevel()).w("\"/>\n");
            }
            xout.w("</filters>\n");
            return 200;
        }
        if (path.equalsIgnoreCase("/status")) {
            xout.prolog();
            xout.w("<status forceLevel=\"").w(bundle.getForceLevel()).w("\" saveTime=\"").w(String.valueOf(bundle.getSaveTime())).w("\"/>\n");
            return 200;
        }
        // Saving writes a file, so it is taken only by POST.
        if (path.equalsIgnoreCase("/save"))
            return 405;
        if (!path.equalsIgnoreCase("/set"))
            return 404;

        // every level is checked before any is set
        int n = 0;
        // "save" is the only key that is not a filter name; every other key must carry 0..3, else
        // the whole request is refused.
        for (int i = 0; i < query.size(); i++) {
            if (query.getKey(i).equals("save"))
                continue;
            if (level(query.get(query.getKey(i), null)) < 0)
                return 400;
            n++;
        }
        // A query with no keys, or with only save, sets nothing and gets 400.
        if (n == 0)
            return 400;
        for (int i = 0; i < query.size(); i++) {
            if (!query.getKey(i).equals("save"))
                bundle.get(query.getKey(i)).setFilterLevel(level(query.get(query.getKey(i), null)));
        }
        // Only "true", in any case, saves. A failed save gives 500, but the levels set above stay
        // changed.
        if (Boolean.valueOf(query.get("save", "false")).booleanValue() && !bundle.save())
            return 500;
        return 200;
    }

    public void doPost(HttpRequest request, HttpResponse response) {
        if (!getUriWithoutName(request.getUri()).equalsIgnoreCase("/save")) {
            response.sendError(405);
            return;
        }
        // save fails while a level is forced, or when the file cannot be written
        if (!NiagaraDaemon.filterBundle.save()) {
            response.sendError(500);
            return;
        }
        // Success is answered with an empty body.
        response.setFieldInt("Content-Length", 0);
    }

    /**
     * Returns the level 0..3 the text gives, else -1.
     */
    private static int level(String s) {
        try {
            // A missing value (null) also throws NumberFormatException, so it gives -1 like "4",
            // "-1" or " 2".
            int level = Integer.parseInt(s);
            return (level >= 0 && level <= 3) ? level : -1;
        } catch(NumberFormatException e) {
            return -1;
        }
    }
}
