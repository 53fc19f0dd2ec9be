package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.app.App;
import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

import java.io.IOException;

/**
 * The app servlet, registered once per app type ("station", "sedona", "r2station"):
 * GET /&lt;type&gt;?action=..&amp;&lt;type&gt;=&lt;app name&gt; works on the daemon's app registry of
 * that type, and answers 404 where the daemon has none.  list gives
 * &lt;&lt;type&gt;s&gt;&lt;&lt;type&gt; name=".."&gt;&lt;status value=".."/&gt;...; update (no name:
 * looks for new app folders; with a name: isdisabled, isautorestart, isautostart, logbuffersize,
 * logbufferfilesize, save), start, stop (restartOverride=1 relaunches; name "all" stops every
 * app), kill (block=false does not wait), tell (message), threads, clearoutput, wait (until the
 * app is no longer starting or stopping) and delete answer the app as list gives it;
 * getoutput streams the app's output (follow, updatesonly as /getdaemonoutput).  A missing or
 * unknown name, action or value gets 400, except that stop of an unknown name does nothing.
 * stop, kill and wait answer within WAIT_MS.
 */
public class AppServlet extends DaemonServlet {

    public AppServlet(String appType) {
        super(appType);
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        KeyedList query = getGetForm(request.getQuery());
        // getoutput streams straight to the socket, so it cannot go through the buffered XML
        // answer of DaemonServlet.
        if (!query.get("action", "").equals("getoutput")) {
            super.doGet(request, response);
            return;
        }
        AppRegistry registry = NiagaraDaemon.getInstance().getRegistry(getName());
        App app = (registry == null) ? null : registry.getApp(query.get(getName(), ""));
        if (app == null) {
            // 404 when no registry of this type exists, 400 for a missing or unknown name,
            // matching the XML actions.
            response.sendError(registry == null ? 404 : 400);
            return;
        }
        // Boolean.valueOf is true only for "true" ignoring case. follow defaults to true, so any
        // other value, such as "yes", turns it off.
        boolean follow = Boolean.valueOf(query.get("follow", "true")).booleanValue();
        boolean updatesOnly = Boolean.valueOf(query.get("updatesonly", "false")).booleanValue();
        app.getOutput().streamBufferContents(response.getOutput(), follow, updatesOnly);
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        AppRegistry registry = NiagaraDaemon.getInstance().getRegistry(getName());
        if (registry == null)
            return 404;
        String action = query.get("action", "");
        String name = query.get(getName(), "");
        App app = registry.getApp(name);
        // list, update without a name, stop of all or of an unknown name and delete answer the list
        boolean whole = true;
        try {
            if (action.equals("list")) {
                // the list only
            } else if (action.equals("update") && name.length() == 0) {
                // rescan picks up new app folders before the list below is built.
                registry.rescan();
            } else if (action.equals("stop") && app == null && name.length() > 0) {
                // "all", or a name no app has: nothing to stop
                if (name.equals("all") && !halt(registry.getApps(), query, false))
                    return 400;
            } else if (app == null) {
                // Every action left from here on needs an existing app.
                return 400;
            } else if (action.equals("delete")) {
                if (!registry.delete(app))
                    return 400;
            } else {
                // Only per-app actions answer the single app. app is non-null on this path, which
                // appElem needs.
                whole = false;
                if (!act(registry, app, action, query))
                    return 400;
            }
        } catch(IOException e) {
            // Logged with the action and name, since the 500 page carries neither.
            NiagaraDaemon.getFilter().error(getName() + ": " + action + " " + name + " failed: " + e);
            return 500;
        } catch(InterruptedException e) {
            // Interrupted while waiting for a stop or a status.
            return 500;
        }

        XElem answer;
        if (whole) {
            answer = new XElem(getName() + "s");
            // Read after the action, so a rescan, delete or stop is reflected in the answer.
            App[] apps = registry.getApps();
            for (int i = 0; i < apps.length; i++)
                answer.addContent(appElem(apps[i]));
        } else {
            answer = appElem(app);
        }
        xout.prolog();
        answer.write(xout);
        return 200;
    }

    /**
     * Does an action on one app; false for an unknown action or a bad value.
     */
    private boolean act(AppRegistry registry, App app, String action, KeyedList query)
        throws IOException, InterruptedException {
        if (action.equals("update")) {
            // Saves unless save is exactly "false".
            return app.update(query, !query.get("save", "true").equals("false"));
        } else if (action.equals("start")) {
            registry.startApp(app);
        } else if (action.equals("stop") || action.equals("kill")) {
            return halt(new App[] { app }, query, action.equals("kill"));
        } else if (action.equals("tell")) {
            String message = query.get("message", "");
            if (message.length() == 0)
                return false;
            app.sendMessage(message);
        } else if (action.equals("threads")) {
            app.generateStackDump();
        } else if (action.equals("clearoutput")) {
            app.getOutput().clear();
        } else if (action.equals("wait")) {
            long end = System.currentTimeMillis() + WAIT_MS;
            // Statuses 1 and 3 are "starting" and "stopping" in STATUS. Polls every 100 ms for up
            // to 30 s, then answers whatever status the app has.
            while ((app.getStatus() == 1 || app.getStatus() == 3) && System.currentTimeMillis() < end)
                Thread.sleep(100);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the app as list gives it: &lt;&lt;type&gt; name=".."&gt; holding displayname,
     * isautostart, isautorestart, isdisabled, status, isacceptingmessages, isdirty,
     * logbuffersize and logbufferfilesize, each with a value.
     */
    public static XElem appElem(App app) {
        XElem e = new XElem(app.getAppType());
        e.setAttr("name", app.getAppName());
        e.addContent(new XElem("displayname").setAttr("value", app.getAppName()));
        e.addContent(new XElem("isautostart").setAttr("value", app.getSetting("isautostart")));
        e.addContent(new XElem("isautorestart").setAttr("value", app.getSetting("isautorestart")));
        e.addContent(new XElem("isdisabled").setAttr("value", app.getSetting("isdisabled")));
        // getStatus must stay within 0..6; any other value throws here.
        e.addContent(new XElem("status").setAttr("value", STATUS[app.getStatus()]));
        e.addContent(new XElem("isacceptingmessages").setAttr("value", String.valueOf(app.isAcceptingMessages())));
        e.addContent(new XElem("isdirty").setAttr("value", String.valueOf(app.isDirty())));
        e.addContent(new XElem("logbuffersize").setAttr("value", app.getSetting("logbuffersize")));
        e.addContent(new XElem("logbufferfilesize").setAttr("value", app.getSetting("logbufferfilesize")));
        return e;
    }

    /**
     * Stops (force: kills) the apps, each in its own thread, and waits for them up to WAIT_MS;
     * a kill with block=false does not wait.  False for a restartOverride that is no number.
     */
    private boolean halt(App[] apps, KeyedList query, final boolean force) throws InterruptedException {
        final int restart;
        try {
            // Defaults to 0. A value such as "abc" gives false, which the caller answers with 400.
            restart = Integer.parseInt(query.get("restartOverride", "0"));
        } catch(NumberFormatException e) {
            return false;
        }
        Thread[] threads = new Thread[apps.length];
        for (int i = 0; i < apps.length; i++) {
            final App app = apps[i];
            // One thread per app, so a slow app does not hold up the others. The thread name
            // carries the app name.
            threads[i] = new Thread("niagarad:AppStop:" + app.getAppName()) {
                public void run() {
                    app.stop(restart, force);
                }
            };
            threads[i].start();
        }
        // Only a kill with block=false returns at once; a stop always waits.
        if (force && query.get("block", "true").equals("false"))
            return true;
        // One shared deadline: with three apps, if the first takes 25 s, the other two get 5 s
        // between them. Math.max keeps the timeout at least 1, because join(0) would wait forever.
        long end = System.currentTimeMillis() + WAIT_MS;
        for (int i = 0; i < threads.length; i++)
            threads[i].join(Math.max(1, end - System.currentTimeMillis()));
        return true;
    }

    /**
     * The index is the app's status code, e.g. 1 starting, 3 stopping.
     */
    private static final String[] STATUS = { "idle", "starting", "running", "stopping", "cannotrun", "unknown", "norestart" };
    private static final long WAIT_MS = 30000;
}
