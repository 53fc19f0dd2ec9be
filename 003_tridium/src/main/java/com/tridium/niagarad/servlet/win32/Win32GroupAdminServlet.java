package com.tridium.niagarad.servlet.win32;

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
 * The "acctmgt" servlet hands account management GET queries to the
 * native implementation and writes back its XML response.
 *
 * Queries containing "update" require admin authentication; all others
 * require user authentication.
 *
 */
public class Win32GroupAdminServlet
    extends DaemonServlet
{


    public Win32GroupAdminServlet()
    {
        super("acctmgt");
    }

////////////////////////////////////////////////////////////////
// Native methods
////////////////////////////////////////////////////////////////

    private native String doGet0(String query);

////////////////////////////////////////////////////////////////
// Servlet methods
////////////////////////////////////////////////////////////////

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout)
    {
        // re-form the query string for the native call
        StringBuffer sb = new StringBuffer();
        // Rebuilds the query as key=value pairs joined by '&' in list order; a missing value still
        // emits "=", e.g. "update=&name=x". A '&' or '=' inside a key or value goes as %26 or %3D,
        // so it stays one pair.
        for(int i=0; i<query.size(); i++)
        {
            String key = query.getKey(i);
            String val = query.get(key, null);
            if( val == null )
                val = "";
            sb.append(Http.escapePair(key)).append("=");
            if( val.length() != 0 )
                sb.append(Http.escapePair(val));
            if( i != query.size()-1 )
                sb.append("&");
        }

        // A null native result fails in the parser and maps to 500 here, not to 400.
        try
        {
            // the native result is parsed as XML; any failure maps to 500
            XParser xin = XParser.make(doGet0(sb.toString()));
            xin.parse(true);
            // On failure xout may already hold part of the output before 500 is returned.
            xin.write(xout);
        }
        catch(Exception e)
        {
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
            // Only the presence of the "update" key matters, so any update query requires admin
            // rights.
            if( list.containsKey("update") )
                authenticated = AuthUtil.authAdmin(getServer().getAuthenticator(), req, res);
            else
                authenticated = AuthUtil.authUser(getServer().getAuthenticator(), req, res);
        }
        return authenticated;
    }
}
