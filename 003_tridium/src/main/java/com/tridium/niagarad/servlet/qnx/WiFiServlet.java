package com.tridium.niagarad.servlet.qnx;

import com.tridium.niagarad.http.Http;
import com.tridium.niagarad.http.HttpRequest;
import com.tridium.niagarad.http.HttpResponse;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.servlet.DaemonServlet;
import com.tridium.niagarad.util.AuthUtil;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

/**
 * The WiFi Servlet hands GET queries to the native implementation.
 *
 * It supports the following GET paths:
 *
 * /wifi - authenticate as user
 * /wifi?update - authenticate as admin
 *
 */
public class WiFiServlet
    extends DaemonServlet
{

    public WiFiServlet()
    {
        super("wifi");
    }

////////////////////////////////////////////////////////////////
// Native methods
////////////////////////////////////////////////////////////////

    private native String doGet0(String query);

    public boolean doStart() { return doStart0(); }
    private native boolean doStart0();

    public void doStop() { doStop0(); }
    private native void doStop0();

////////////////////////////////////////////////////////////////
// Servlet methods
////////////////////////////////////////////////////////////////

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout)
    {
        // re-form the query string for the native call
        StringBuffer sb = new StringBuffer();
        // Rebuilds the query as key=value pairs joined by '&', in list order; a key with no value
        // still gets "=", so {update, ssid=x} becomes "update=&ssid=x". A '&' or '=' inside a key or
        // value goes as %26 or %3D, so it stays one pair.
        for(int i=0; i<query.size(); i++)
        {
            String key = query.getKey(i);
            String val = query.get(key, null);
            if( val == null )
                val = "";
            sb.append(Http.escapePair(key)).append("=");
            if( val.length() != 0 )
                sb.append(Http.escapePair(val));
            // No '&' after the last pair; an empty query yields an empty string.
            if( i != query.size()-1 )
                sb.append("&");
        }

        try
        {
            // The native reply "success" (any case) writes no body and returns 200; anything else
            // non-null must be XML.
            String response = doGet0(sb.toString());
            // null response is a bad request
            if(response == null)
                return 400;
            // if not success, then it is an xml response
            if( !response.equalsIgnoreCase( "success" ) )
            {
                XParser xin = XParser.make(response);
                xin.parse(true);
                xin.write(xout);
            }
        }
        catch(Exception e)
        {
            // A parse or native failure maps to 500 and leaves xout with whatever was written
            // before the failure.
            return 500;
        }

        return 200;
    }

    /**
     * Disabling the default check leaves authenticate() as the only gate for this servlet.
     */
    public boolean useDefaultAuthentication() { return false; }

    public boolean authenticate(HttpRequest req, HttpResponse res)
    {
        boolean authenticated = false;
        String query = req.getQuery();
        // With no query string at all, user-level authentication is enough.
        if( query == null )
            authenticated = AuthUtil.authUser(getServer().getAuthenticator(), req, res);
        else
        {
            KeyedList list = getGetForm(query);
            // Only the presence of the "update" key matters, not its value, so "update=" also
            // requires admin.
            if( list.containsKey("update") )
                authenticated = AuthUtil.authAdmin(getServer().getAuthenticator(), req, res);
            else
                authenticated = AuthUtil.authUser(getServer().getAuthenticator(), req, res);
        }
        // The result is true when the chosen check passes, whether user or admin.
        return authenticated;
    }
}
