package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.app.App;
import com.tridium.niagarad.app.AppRegistry;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XWriter;

/**
 * GET /applist lists the apps of every app registry the daemon has:
 * &lt;apps&gt;&lt;app type=".."&gt; holding its apps as the app servlet's list gives them
 * &lt;/app&gt;...&lt;/apps&gt;; &lt;apps/&gt; where the daemon has none.
 */
public class AppListServlet extends DaemonServlet {

    public AppListServlet() {
        super("applist");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        XElem list = new XElem("apps");
        // One app element per registry, even one with no apps, so every registry type still shows
        // up.
        AppRegistry[] registries = NiagaraDaemon.getInstance().getRegistries();
        for (int i = 0; i < registries.length; i++) {
            XElem e = new XElem("app");
            e.setAttr("type", registries[i].getAppType());
            App[] apps = registries[i].getApps();
            for (int j = 0; j < apps.length; j++)
                e.addContent(AppServlet.appElem(apps[j]));
            list.addContent(e);
        }
        // The prolog must come before the root element.
        xout.prolog();
        list.write(xout);
        return 200;
    }
}
