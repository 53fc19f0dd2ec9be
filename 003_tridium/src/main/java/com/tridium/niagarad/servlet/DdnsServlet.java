package com.tridium.niagarad.servlet;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.ddns.DdnsAgent;
import com.tridium.niagarad.ddns.DdnsLogger;
import com.tridium.niagarad.ddns.DdnsProvider;
import com.tridium.niagarad.ddns.DdnsProvidersList;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.http.Servlet;
import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.io.SocketInput;
import com.tridium.niagarad.io.SocketOutput;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * DdnsServlet serves Dynamic DNS servlet
 */
public class DdnsServlet extends Servlet {


    public DdnsServlet() {
        super("ddns");
    }

/*
 ************************************************************************
 ** public methods
 ************************************************************************
*/

    public boolean doInit() {
        // make sure ddns native library is available
        try {
            // Loading the native library here lets a missing library fail init, so the servlet
            // never starts rather than failing on first request.
            System.loadLibrary("ddns");
            return true;
        } catch(UnsatisfiedLinkError e) {
            NiagaraDaemon.getFilter().error("ddns: failed to load native ddns library, can not start servlet");
            return false;
        }
    }

    public boolean doStart() {
        // start the ddns client
        DdnsLogger.setFilteredLog(NiagaraDaemon.filterBundle.get("ddns"));
        DdnsAgent.getInstance().startAsyncChangeLoop();
        // The change loop must be running before the first address change is scheduled, so the
        // start call comes first.
        DdnsAgent.getInstance().scheduleAddressChange(DdnsProvider.DDNS_ETHERNET_CLIENT, null, NiagaraDaemon.getPlatformProvider().getTickCount());
        return true;
    }

    public void doStop() {
        // stop the ddns client
        DdnsAgent.getInstance().stopAsyncChangeLoop();
        // Cleared after the loop stops so the agent cannot log through a filter that has been
        // detached.
        DdnsLogger.setFilteredLog(null);
    }

    public void doGet(HttpRequest request, HttpResponse response) {
        String uri = getUriWithoutName(request.getUri());
        DdnsLogger.log(0, "uri = " + uri);

        if (uri.equalsIgnoreCase("/getproviders")) {
            getProviders(request, response);
        } else if (uri.equalsIgnoreCase("/getconfig")) {
            getConfig(request, response);
        } else if (uri.equalsIgnoreCase("/getconfigtemplate")) {
            // get the config template of the requested provider
            getConfigTemplate(request, response);
        } else if (uri.equalsIgnoreCase("/getstatus")) {
            // get the ddns status
            getStatus(request, response);
        } else {
            response.sendError(400);
        }
    }

    public void doPost(HttpRequest request, HttpResponse response) {
        String uri = getUriWithoutName(request.getUri());

        // Guard against maliciously large files.
        int contentLength = request.getFieldInt("Content-Length", -1);
        // Requests without a Content-Length fall to the default of -1 and are rejected, as are
        // empty bodies and bodies over 4096 bytes.
        if ((contentLength <= 0) || (contentLength > 4096)) {
            response.sendError(400);
            return;
        }

        if (uri.equalsIgnoreCase("/setconfig")) {
            setConfig(request, response);
        } else {
            response.sendError(400);
        }
    }


/*
 ************************************************************************
 ** private methods
 ************************************************************************
*/


    /**
     * Writes a providers element with one provider element
     * (name, displayName) per known ddns provider.
     */
    private void getProviders(HttpRequest request, HttpResponse response) {
        response.setField("Content-Type", "text/xml");
        response.addField("Pragma", "nocache");
        SocketOutput out = response.getOutput();


        // The document is built in memory first so the byte length is known before anything is
        // written to the socket.
        ByteBuffer bb = new ByteBuffer();
        XWriter writer;
        try {
            writer = new XWriter(bb.getOutputStream());
        } catch(IOException e) {
            // On failure the method returns without committing or sending an error status.
            return;
        }

        writer.prolog();

        XElem providersElem = new XElem("providers");
        DdnsProvidersList ddnsProviders = DdnsAgent.getInstance().getProviders();
        for(int i=0; i< ddnsProviders.length(); i++) {
            DdnsProvider p = ddnsProviders.get(i);

            XElem providerElem = new XElem("provider");
            providerElem.setAttr("name", p.getName());
            providerElem.setAttr("displayName", p.getDisplayName());

            providersElem.addContent(providerElem);
        }

        DdnsLogger.logXml(0, providersElem);
        providersElem.write(writer);
        writer.flush();
        writer.close();

        // toByteArray is called twice; both calls read the same buffer, so the length matches the
        // data written.
        out.write(bb.toByteArray(), bb.toByteArray().length);
        response.commit();
    }

    /**
     * Writes the current ddns config xml.
     */
    private void getConfig(HttpRequest request, HttpResponse response) {
        XElem config = DdnsAgent.getInstance().getConfig();
        if (config != null) {
            response.setField("Content-Type", "text/xml");
            response.addField("Pragma", "nocache");
            SocketOutput out = response.getOutput();


            ByteBuffer bb = new ByteBuffer();
            XWriter writer;
            try {
                writer = new XWriter(bb.getOutputStream());
            } catch(IOException e) {
                return;
            }

            writer.prolog();

            DdnsLogger.logXml(0, config);
            config.write(writer);
            writer.flush();
            writer.close();

            out.write(bb.toByteArray(), bb.toByteArray().length);
            response.commit();
        } else {
            // A null config is reported as 400 rather than as an empty document.
            response.sendError(400);
        }
    }

    /**
     * Reads a ddns config xml from the request and hands it to the ddns agent.
     */
    private void setConfig(HttpRequest request, HttpResponse response) {
        // determine if web broser sent Expect: 100-continue header
        String expect = request.getField("Expect");
        boolean expectModeSupported = false;
        if ((expect != null) && expect.equalsIgnoreCase("100-continue")) {
            expectModeSupported = true;
        }

        // understand that 100 continue responses are depreciated, but
        // at the same time we would like to continue supporting them
        // so we always support them but if this variable is set to
        // true we do force you to send the expect header to take
        // advantage of the 100 continue feature
        boolean enforceExpectHeader = enforceExpectHeader(request);

        // if client us using http 1.1, they support 100 continue responses
        boolean http1_1_support = false;
        // This check needs both parts to be at least 1, so a version such as 2.0 counts as
        // unsupported.
        if (request.getMajorVersion() >= 1 && request.getMinorVersion() >= 1) {
            http1_1_support = true;
        }

        // When enforcement is off, every HTTP/1.1 client gets the interim 100; when it is on, only
        // clients that sent Expect: 100-continue get it.
        if (http1_1_support && ((enforceExpectHeader && expectModeSupported) || !enforceExpectHeader)) {
            // send the 100 continue as response
            response.setStatusCode(100);
            response.commit();
            // Reset after committing the 100 so the final status and headers start clean.
            response.reset();
        }

        // now get the xml
        DdnsLogger.log(0, "setconfig called");
        SocketInput in  = request.getInput();

        // parse xml
        XElem config = null;
        try {
            // The body is read through the request input, which already holds what came with the
            // headers, up to the Content-Length that doPost checked.
            byte[] body = new byte[request.getFieldInt("Content-Length", 0)];
            config = XParser.make(new ByteArrayInputStream(body, 0, in.read(body, body.length))).parse(false);
        } catch(Exception e) {
            DdnsLogger.log(3, "did not receive valid xml for setconfig");
            response.sendError(400);
            return;
        }
        DdnsLogger.logXml(0, config);

        // update config in ddns agent
        DdnsAgent.getInstance().setConfig(config);

        // respond with success
        response.sendError(201);
    }

    /**
     * Writes the config template of the provider named in the query.
     */
    private void getConfigTemplate(HttpRequest request, HttpResponse response) {
        String queryString = request.getDecodedQuery();
        KeyedList params = getGetForm(queryString);

        DdnsLogger.log(0, "query string is " + queryString);

        if (!params.containsKey("provider")) {
            response.sendError(400);
            return;
        }

        // check if this provider exists in ddns agent
        String providerName = params.get("provider", "tzo");
        DdnsProvider provider = DdnsAgent.getInstance().getProvider(providerName);
        // Unknown provider names are rejected before any response headers are set.
        if (provider == null) {
            response.sendError(400);
            return;
        }

        // provide template according to provider
        response.setField("Content-Type", "text/xml");
        response.addField("Pragma", "nocache");
        SocketOutput out = response.getOutput();


        ByteBuffer bb = new ByteBuffer();
        XWriter writer;
        try {
            writer = new XWriter(bb.getOutputStream());
        } catch(IOException e) {
            return;
        }

        writer.prolog();

        XElem providerTemplate = provider.getConfigTemplate();
        DdnsLogger.logXml(0, providerTemplate);
        providerTemplate.write(writer);
        writer.flush();
        writer.close();

        out.write(bb.toByteArray(), bb.toByteArray().length);
        response.commit();
    }

    /**
     * returns a status xml
     */
    private void getStatus(HttpRequest request, HttpResponse response) {
        XElem status = DdnsAgent.getInstance().getStatus();
        if (status != null) {
            response.setField("Content-Type", "text/xml");
            // Status changes over time, so each request must fetch a fresh copy.
            response.addField("Pragma", "nocache"); // tell cache not to cache this page
            SocketOutput out = response.getOutput();


            ByteBuffer bb = new ByteBuffer();
            XWriter writer;
            try {
                writer = new XWriter(bb.getOutputStream());
            } catch(IOException e) {
                return;
            }

            writer.prolog();

            DdnsLogger.logXml(0, status);
            status.write(writer);
            writer.flush();
            writer.close();

            out.write(bb.toByteArray(), bb.toByteArray().length);
            response.commit();
        } else {
            // A null status is reported as 400, the same as a null config.
            response.sendError(400);
        }
    }

}
