/*
 * Drives the daemon's /ddns servlet over HTTP and checks each XML reply for the expected element
 * names, attributes and property layouts. Every check builds a request on a session from
 * NiagaraDaemonServletTestRunner, stores the open connection and parsed reply in the shared
 * connection and xmlResponse fields, and reports each outcome through verify. test() fixes the
 * order: first the bare /ddns reply opened by setup, then getstatus, getconfig, getproviders,
 * getconfigtemplate and the error cases, closing the connection between steps. verifyGetProviders
 * records which providers the daemon lists in three flags, and verifyGetConfigTemplate only
 * requests templates for flagged providers, so it must run after verifyGetProviders.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.io.ByteBuffer;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;

import java.io.ByteArrayInputStream;

public class DdnsServletTest extends NiagaraDaemonTest
{

    /**
     * Opens a GET on /ddns and leaves the connection open so that verifySc can read its status
     * afterwards.
     */
    public void setup()
        throws Exception
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/ddns");
        connection = session.connect();
        // The body is parsed before any status check, so xmlResponse holds this reply even though
        // verifySc expects a 400 status for a bare /ddns request.
        xmlResponse = XParser.make(connection.getInputStream()).parse();
    }

    public void cleanup()
        throws Exception
    {
        connection.close();
    }

    /**
     * Passes only if the connection opened by setup answered 400, since a request to /ddns with no
     * sub-path counts as a bad request. A mismatch surfaces as an HttpException from checkStatus
     * and becomes a failed verify.
     */
    public void verifySc()
    {
        try
        {
            connection.checkStatus(400);
        }
        catch (HttpException e)
        {
            verify(false);
        }
    }

    /**
     * Requests /ddns/getstatus and requires a bajaObjectGraph root with a version attribute. Its p
     * element must be named "status", must carry an f attribute, and must have type "d:DdnsStatus"
     * in module "d=platDdns".
     */
    public void verifyGetStatus()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/ddns/getstatus");

        boolean pass = true;
        try
        {
            connection = session.connect();
            // The body is parsed before checkOk runs, and any exception from connect, parse or the
            // status check is folded into one failed verify.
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkOk();
        }
        catch (Exception e)
        {
            pass = false;
        }
        verify(pass);

        pass = xmlResponse.name().equals("bajaObjectGraph");
        verify(pass);
        String version = xmlResponse.get("version", null);
        verify(version != null);

        // Only the p element returned by elem is checked; any further properties in the graph are
        // not examined.
        XElem statusProperty = xmlResponse.elem("p");
        verify(statusProperty != null);

        // Verify the navName of the status property
        String statusName = statusProperty.get("n", null);
        verify(statusName != null);
        verify(statusName.equals("status"));

        String facets = statusProperty.get("f", null);
        verify(facets != null);

        String statusType = statusProperty.get("t", null);
        verify(statusType != null);
        verify(statusType.equals("d:DdnsStatus"));

        String statusModule = statusProperty.get("m", null);
        verify(statusModule != null);
        verify(statusModule.equals("d=platDdns"));
    }

    /**
     * Checks /ddns/getconfig only when a HEAD request on /niagara/daemon/ddnsconfig.xml answers
     * 200; otherwise the method returns without checking anything. When that request succeeds, the
     * reply must be a ddns element with mode and adapter attributes. Its bajaObjectGraph must hold
     * one DdnsProvider property, and the provider attribute decides which children that property
     * needs.
     */
    public void verifyGetConfig()
    {
        // First see if getconfig is supported
        boolean isSupported = false;
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("HEAD");
        session.setURI("/niagara/daemon/ddnsconfig.xml");
        try
        {
            connection = session.connect();
            // Any status other than 200, and any exception from connect, leaves isSupported false;
            // a 404 for the HEAD request, for example, skips the whole getconfig check.
            if (connection.getStatusCode() == 200)
                isSupported = true;
        }
        catch (Exception e)
        {
            // not supported, leave isSupported as false
        }

        if (!isSupported)
            return;
        // Closes the HEAD connection before the GET below replaces it in the shared field.
        connection.close();

        // If supported, test the actual servlet call
        session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/ddns/getconfig");

        boolean pass = true;
        try
        {
            connection = session.connect();
            // Unlike getstatus, the status is checked before parsing, so the body of a non-OK
            // reply is never parsed here.
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pass = false;
        }
        verify(pass);

        // Verify the top level xml response element
        pass = xmlResponse.name().equals("ddns");
        verify(pass);

        // The provider value picks which child layout is checked below; mode and adapter only have
        // to be present.
        String provider = xmlResponse.get("provider", null);
        String mode = xmlResponse.get("mode", null);
        String adapter = xmlResponse.get("adapter", null);
        verify(mode != null);
        verify(adapter != null);

        // verify the bajaObjectGraph response
        XElem propertyElement = xmlResponse.elem("bajaObjectGraph");
        verify(propertyElement != null);
        String version = propertyElement.get("version", null);
        verify(version != null);

        // elem(0) takes the child at index 0 of bajaObjectGraph, which must be a p element of type
        // ddns:DdnsProvider.
        propertyElement = propertyElement.elem(0);
        verify(propertyElement != null);
        
        pass = propertyElement.name().equals("p");
        verify(pass);

        // verify the property element's module
        String propertyModule = propertyElement.get("m", null);
        verify(propertyModule != null);
        // Here the module and type use the "ddns" prefix, while getconfigtemplate expects
        // "d=platDdns" and "d:DdnsProvider" for the same property.
        verify(propertyModule.equals("ddns=platDdns"));

        String type = propertyElement.get("t", null);
        verify(type != null);
        verify(type.equals("ddns:DdnsProvider"));

        XElem[] propertyChildren = propertyElement.elems();
        verify(propertyChildren != null);
        // Example: provider="tzo" requires exactly three p children named key, email and domain,
        // each of type b:String with f and v present. "easy" requires username and password, and a
        // provider ending in "example" requires four children. Any other provider value skips the
        // child checks entirely.
        if (provider.equals("tzo"))
        {
            verify(propertyChildren.length == 3);
            pass = propertyChildren[0].name().equals("p");
            verify(pass);

            String keyName = propertyChildren[0].get("n", null);
            verify(keyName != null);
            verify(keyName.equals("key"));

            String keyFacets = propertyChildren[0].get("f", null);
            verify(keyFacets != null);

            // Only the first child's module is compared; email and domain are checked for name,
            // facets, type and value but not module.
            String keyModule = propertyChildren[0].get("m", null);
            verify(keyModule != null);
            verify(keyModule.equals("b=baja"));

            String keyType = propertyChildren[0].get("t", null);
            verify(keyType != null);
            verify(keyType.equals("b:String"));

            String keyValue = propertyChildren[0].get("v", null);
            verify(keyValue != null);

            pass = propertyChildren[1].name().equals("p");
            verify(pass);

            String emailAddressName = propertyChildren[1].get("n", null);
            verify(emailAddressName != null);
            verify(emailAddressName.equals("email"));

            String emailAddressFacets = propertyChildren[1].get("f", null);
            verify(emailAddressFacets != null);

            String emailAddressType = propertyChildren[1].get("t", null);
            verify(emailAddressType != null);
            verify(emailAddressType.equals("b:String"));

            String emailAddressValue = propertyChildren[1].get("v", null);
            verify(emailAddressValue != null);

            pass = propertyChildren[2].name().equals("p");
            verify(pass);

            String domainName = propertyChildren[2].get("n", null);
            verify(domainName != null);
            verify(domainName.equals("domain"));

            String domainFacets = propertyChildren[2].get("f", null);
            verify(domainFacets != null);

            String domainType = propertyChildren[2].get("t", null);
            verify(domainType != null);
            verify(domainType.equals("b:String"));

            String domainValue = propertyChildren[2].get("v", null);
            verify(domainValue != null);
        }
        else if (provider.equals("easy"))
        {
            // For easy, username must be b:String in b=baja and password must be b:Password with a
            // v attribute; username's value is not required.
            verify(propertyChildren.length == 2);
            pass = propertyChildren[0].name().equals("p");
            verify(pass);

            String usernameName = propertyChildren[0].get("n", null);
            verify(usernameName != null);
            verify(usernameName.equals("username"));

            String usernameFacets = propertyChildren[0].get("f", null);
            verify(usernameFacets != null);

            String usernameModule = propertyChildren[0].get("m", null);
            verify(usernameModule != null);
            verify(usernameModule.equals("b=baja"));

            String usernameType = propertyChildren[0].get("t", null);
            verify(usernameType != null);
            verify(usernameType.equals("b:String"));

            pass = propertyChildren[1].name().equals("p");
            verify(pass);
            String passwordName = propertyChildren[1].get("n", null);
            verify(passwordName != null);
            verify(passwordName.equals("password"));

            String passwordFacets = propertyChildren[1].get("f", null);
            verify(passwordFacets != null);

            String passwordType = propertyChildren[1].get("t", null);
            verify(passwordType != null);
            verify(passwordType.equals("b:Password"));

            String passwordValue = propertyChildren[1].get("v", null);
            verify(passwordValue != null);
        }
        else if (provider.endsWith("example"))
        {
            verify(propertyChildren.length == 4);

            pass = propertyChildren[0].name().equals("p");
            verify(pass);

            String stringName = propertyChildren[0].get("n", null);
            verify(stringName != null);
            verify(stringName.equals("string"));

            String stringFacets = propertyChildren[0].get("f", null);
            verify(stringFacets != null);

            String stringModule = propertyChildren[0].get("m", null);
            verify(stringModule != null);
            verify(stringModule.equals("b=baja"));

            String stringType = propertyChildren[0].get("t", null);
            verify(stringType != null);
            verify(stringType.equals("b:String"));

            pass = propertyChildren[1].name().equals("p");
            verify(pass);

            String passwordName = propertyChildren[1].get("n", null);
            verify(passwordName != null);
            verify(passwordName.equals("password"));

            String passwordFacets = propertyChildren[1].get("f", null);
            verify(passwordFacets != null);

            String passwordType = propertyChildren[1].get("t", null);
            verify(passwordType != null);
            verify(passwordType.equals("b:Password"));

            String passwordValue = propertyChildren[1].get("v", null);
            verify(passwordValue != null);

            pass = propertyChildren[2].name().equals("p");
            verify(pass);

            String timestampName = propertyChildren[2].get("n", null);
            verify(timestampName != null);
            verify(timestampName.equals("timestamp"));

            String timestampFacets = propertyChildren[2].get("f", null);
            verify(timestampFacets != null);

            String timestampType = propertyChildren[2].get("t", null);
            verify(timestampType != null);
            verify(timestampType.equals("b:AbsTime"));

            // Of the four children, only the timestamp property must carry an x attribute, and it
            // must equal "showSeconds=b:true".
            String timestampExtra = propertyChildren[2].get("x", null);
            verify(timestampExtra != null);
            verify(timestampExtra.equals("showSeconds=b:true"));

            pass = propertyChildren[3].name().equals("p");
            verify(pass);

            String dynEnumName = propertyChildren[3].get("n", null);
            verify(dynEnumName != null);
            verify(dynEnumName.equals("dynenum"));

            String dynEnumFacets = propertyChildren[3].get("f", null);
            verify(dynEnumFacets != null);

            String dynEnumType = propertyChildren[3].get("t", null);
            verify(dynEnumType != null);
            verify(dynEnumType.equals("b:DynamicEnum"));

            String dynEnumValue = propertyChildren[3].get("v", null);
            verify(dynEnumValue != null);
            // The dynenum value must equal this exact string; the template check for the same
            // provider does not compare the value at all.
            verify(dynEnumValue.equals("0@{Zero=0,One=1,Two=2,Three=3}"));
        }
    }

    /**
     * Requests /ddns/getproviders, requires a providers root, and checks that each provider child
     * has name and displayName. The names tzo, easy and example set tzoSupported, easySupported
     * and exampleSupported; other names are accepted but set no flag, so their templates are never
     * fetched.
     */
    public void verifyGetProviders()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/ddns/getproviders");
        boolean pass = true;
        try
        {
            connection = session.connect();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            connection.checkOk();
        }
        catch (Exception e)
        {
            pass = false;
        } 
        verify(pass);
        pass = xmlResponse.name().equals("providers");
        verify(pass);

        // The null guard below covers a reply with no provider children; in that case no flag is
        // set and verifyGetConfigTemplate checks nothing.
        XElem[] providers = xmlResponse.elems("provider");
        String providerName;
        if (providers != null)
        {
            for (int i = 0; i < providers.length; i++)
            {
                providerName = providers[i].get("name", null);
                verify(providerName != null);
                // Names are compared exactly, so "Tzo" would pass the displayName check but leave
                // tzoSupported false.
                if (providerName.equals("tzo"))
                    tzoSupported = true;
                else if (providerName.equals("easy"))
                    easySupported = true;
                else if (providerName.equals("example"))
                    exampleSupported = true;

                verify(providers[i].get("displayName", null) != null);
            }
        }
    }

    /**
     * For each provider flagged by verifyGetProviders, fetches
     * /ddns/getconfigtemplate?provider=<name> and checks the same DdnsProvider layout that
     * getconfig returns. The differences are that module and type carry the "d" prefix, the
     * property's n attribute must be "provider", and no child needs a v attribute. One session
     * object serves all three requests, and only its method and URI are reset each time.
     */
    public void verifyGetConfigTemplate()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

        if (tzoSupported)
        {
            session.setMethod("GET");
            session.setURI("/ddns/getconfigtemplate?provider=tzo");
            boolean pass = true;
            try
            {
                connection = session.connect();
                xmlResponse = XParser.make(connection.getInputStream()).parse();
                connection.checkOk();
            }
            catch (Exception e)
            {
                pass = false;
            }
            verify(pass);
            pass = xmlResponse.name().equals("ddns");
            verify(pass);
            // Only provider and mode must be present; unlike the getconfig reply, the template is
            // not required to carry an adapter attribute.
            verify(xmlResponse.get("provider", null) != null);
            verify(xmlResponse.get("mode", null) != null);

            // verify the bajaObjectGraph response
            XElem propertyElement = xmlResponse.elem("bajaObjectGraph");
            verify(propertyElement != null);
            String version = propertyElement.get("version", null);
            verify(version != null);
    
            propertyElement = propertyElement.elem(0);
            verify(propertyElement != null);
    
            // verify the property element's tag
            verify(propertyElement.name().equals("p"));
    
            // verify the property element's facets and module
            String facet = propertyElement.get("f", null);
            verify(facet != null);

            String module = propertyElement.get("m", null);
            verify(module != null);
            verify(module.equals("d=platDdns"));
    
            String type = propertyElement.get("t", null);
            verify(type != null);
            verify(type.equals("d:DdnsProvider"));

            String navName = propertyElement.get("n", null);
            verify(navName != null);
            verify(navName.equals("provider"));

            XElem[] propertyChildren = propertyElement.elems();
            verify(propertyChildren != null);
            // The same three tzo children as in getconfig, key, email and domain, all of type
            // b:String.
            verify(propertyChildren.length == 3);

            pass = propertyChildren[0].name().equals("p");
            verify(pass);
            String keyName = propertyChildren[0].get("n", null);
            verify(keyName != null);
            verify(keyName.equals("key"));
            String keyFacets = propertyChildren[0].get("f", null);
            verify(keyFacets != null);
            String keyModule = propertyChildren[0].get("m", null);
            verify(keyModule != null);
            verify(keyModule.equals("b=baja"));
            String keyType = propertyChildren[0].get("t", null);
            verify(keyType != null);
            verify(keyType.equals("b:String"));

            pass = propertyChildren[1].name().equals("p");
            verify(pass);
            String emailAddressName = propertyChildren[1].get("n", null);
            verify(emailAddressName != null);
            verify(emailAddressName.equals("email"));
            String emailAddressFacets = propertyChildren[1].get("f", null);
            verify(emailAddressFacets != null);
            String emailAddressType = propertyChildren[1].get("t", null);
            verify(emailAddressType != null);
            verify(emailAddressType.equals("b:String"));

            pass = propertyChildren[2].name().equals("p");
            verify(pass);
            String domainName = propertyChildren[2].get("n", null);
            verify(domainName != null);
            verify(domainName.equals("domain"));
            String domainFacets = propertyChildren[2].get("f", null);
            verify(domainFacets != null);
            String domainType = propertyChildren[2].get("t", null);
            verify(domainType != null);
            verify(domainType.equals("b:String"));


            // Closes before the next block replaces connection; test() closes the field again
            // after this method returns.
            connection.close();
        }

        if (easySupported)
        {
            session.setMethod("GET");
            session.setURI("/ddns/getconfigtemplate?provider=easy");
            boolean pass = true;
            try
            {
                connection = session.connect();
                xmlResponse = XParser.make(connection.getInputStream()).parse();
                connection.checkOk();
            }
            catch (Exception e)
            {
                pass = false;
            }
            verify(pass);
            pass = xmlResponse.name().equals("ddns");
            verify(pass);
            verify(xmlResponse.get("provider", null) != null);
            verify(xmlResponse.get("mode", null) != null);

            // verify the bajaObjectGraph response
            XElem propertyElement = xmlResponse.elem("bajaObjectGraph");
            verify(propertyElement != null);
            String version = propertyElement.get("version", null);
            verify(version != null);
    
            propertyElement = propertyElement.elem(0);
            verify(propertyElement != null);
    
            // verify the property element's tag
            verify(propertyElement.name().equals("p"));
    
            // verify the property element's facets and module
            String facet = propertyElement.get("f", null);
            verify(facet != null);

            String module = propertyElement.get("m", null);
            verify(module != null);
            verify(module.equals("d=platDdns"));
    
            String type = propertyElement.get("t", null);
            verify(type != null);
            verify(type.equals("d:DdnsProvider"));

            String navName = propertyElement.get("n", null);
            verify(navName != null);
            verify(navName.equals("provider"));

            XElem[] propertyChildren = propertyElement.elems();
            verify(propertyChildren != null);
            // For easy, username must be b:String in b=baja and password must be b:Password.
            verify(propertyChildren.length == 2);
            pass = propertyChildren[0].name().equals("p");
            verify(pass);
            String usernameName = propertyChildren[0].get("n", null);
            verify(usernameName != null);
            verify(usernameName.equals("username"));
            String usernameFacets = propertyChildren[0].get("f", null);
            verify(usernameFacets!= null);
            String usernameModule = propertyChildren[0].get("m", null);
            verify(usernameModule != null);
            verify(usernameModule.equals("b=baja"));
            String usernameType = propertyChildren[0].get("t", null);
            verify(usernameType != null);
            verify(usernameType.equals("b:String"));
            pass = propertyChildren[1].name().equals("p");
            verify(pass);
            String passwordName = propertyChildren[1].get("n", null);
            verify(passwordName != null);
            verify(passwordName.equals("password"));
            String passwordFacets = propertyChildren[1].get("f", null);
            verify(passwordFacets!= null);
            String passwordType = propertyChildren[1].get("t", null);
            verify(passwordType != null);
            verify(passwordType.equals("b:Password"));

            connection.close();
        }

        if (exampleSupported)
        { 
            session.setMethod("GET");
            session.setURI("/ddns/getconfigtemplate?provider=example");
            boolean pass = true;
            try
            {
                connection = session.connect();
                xmlResponse = XParser.make(connection.getInputStream()).parse();
                connection.checkOk();
            }
            catch (Exception e)
            {
                pass = false;
            }
            verify(pass);
            pass = xmlResponse.name().equals("ddns");
            verify(pass);
            verify(xmlResponse.get("provider", null) != null);
            verify(xmlResponse.get("mode", null) != null);

            // verify the bajaObjectGraph response
            XElem propertyElement = xmlResponse.elem("bajaObjectGraph");
            verify(propertyElement != null);
            String version = propertyElement.get("version", null);
            verify(version != null);
    
            propertyElement = propertyElement.elem(0);
            verify(propertyElement != null);
    
            // verify the property element's tag
            verify(propertyElement.name().equals("p"));
    
            // verify the property element's facets and module
            String facet = propertyElement.get("f", null);
            verify(facet != null);

            String module = propertyElement.get("m", null);
            verify(module != null);
            verify(module.equals("d=platDdns"));
    
            String type = propertyElement.get("t", null);
            verify(type != null);
            verify(type.equals("d:DdnsProvider"));

            String navName = propertyElement.get("n", null);
            verify(navName != null);
            verify(navName.equals("provider"));

            XElem[] propertyChildren = propertyElement.elems();
            verify(propertyChildren != null);
            // For example, the children are string, password, timestamp and dynenum; the timestamp
            // x check is repeated, but the dynenum value is not compared.
            verify(propertyChildren.length == 4);

            pass = propertyChildren[0].name().equals("p");
            verify(pass);
            String stringName = propertyChildren[0].get("n", null);
            verify(stringName != null);
            verify(stringName.equals("string"));
            String stringFacets = propertyChildren[0].get("f", null);
            verify(stringFacets != null);
            String stringModule = propertyChildren[0].get("m", null);
            verify(stringModule != null);
            verify(stringModule.equals("b=baja"));
            String stringType = propertyChildren[0].get("t", null);
            verify(stringType != null);
            verify(stringType.equals("b:String"));

            pass = propertyChildren[1].name().equals("p");
            verify(pass);

            String passwordName = propertyChildren[1].get("n", null);
            verify(passwordName != null);
            verify(passwordName.equals("password"));

            String passwordFacets = propertyChildren[1].get("f", null);
            verify(passwordFacets != null);

            String passwordType = propertyChildren[1].get("t", null);
            verify(passwordType != null);
            verify(passwordType.equals("b:Password"));

            pass = propertyChildren[2].name().equals("p");
            verify(pass);

            String timestampName = propertyChildren[2].get("n", null);
            verify(timestampName != null);
            verify(timestampName.equals("timestamp"));

            String timestampFacets = propertyChildren[2].get("f", null);
            verify(timestampFacets != null);

            String timestampType = propertyChildren[2].get("t", null);
            verify(timestampType != null);
            verify(timestampType.equals("b:AbsTime"));

            String timestampExtra = propertyChildren[2].get("x", null);
            verify(timestampExtra != null);
            verify(timestampExtra.equals("showSeconds=b:true"));

            pass = propertyChildren[3].name().equals("p");
            verify(pass);

            String dynEnumName = propertyChildren[3].get("n", null);
            verify(dynEnumName != null);
            verify(dynEnumName.equals("dynenum"));

            String dynEnumFacets = propertyChildren[3].get("f", null);
            verify(dynEnumFacets != null);

            String dynEnumType = propertyChildren[3].get("t", null);
            verify(dynEnumType != null);
            verify(dynEnumType.equals("b:DynamicEnum"));

            connection.close();
        }
    }

    /**
     * Sends five malformed requests and expects status 400 for each: an unknown provider for
     * getconfigtemplate, an unknown GET sub-path, a setconfig POST with nothing written to its
     * body, a text POST to an unknown sub-path, and getconfigtemplate with no provider parameter.
     * Each request has its own try block and pass flag, so an exception in one marks only that
     * case as failed.
     */
    public void verifyFailure()
    {
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        session.setURI("/ddns/getconfigtemplate?provider=foobar");
        boolean pass = true;
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch (Exception e)
        {
            pass = false;
        }
        verify(pass);
        connection.close();

        // The session from the first request is reused and only the URI changes, so this is still
        // a GET.
        session.setURI("/ddns/foobar");
        pass = true;
        try 
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch (Exception e)
        {
            pass = false;
        }
        verify(pass);
        connection.close();

        session.setMethod("POST");
        session.setURI("/ddns/setconfig");
        pass = true;
        try 
        {
            // Nothing is written to the buffer before toByteArray, and the array's length becomes
            // the content length passed to connect.
            ByteBuffer bb = new ByteBuffer();
            byte[] buf = bb.toByteArray();
            ByteArrayInputStream sis = new ByteArrayInputStream(buf);
            connection = session.connect(buf.length, sis);
            // Closing a ByteArrayInputStream has no effect, so closing it before checkStatus does
            // not disturb the reply.
            sis.close();
            connection.checkStatus(400);
        }
        catch (Exception e)
        {
            pass = false;
        }
        verify(pass);
        connection.close();

        session.setMethod("POST");
        session.setURI("/ddns/foobar");
        pass = true;
        try 
        {
            ByteBuffer bb = new ByteBuffer();
            // Writing "foobar" gives this POST a non-empty body, unlike the setconfig request
            // above.
            bb.writeBytes("foobar");
            byte[] buf = bb.toByteArray();
            ByteArrayInputStream sis = new ByteArrayInputStream(buf);
            connection = session.connect(buf.length, sis);
            sis.close();
            connection.checkStatus(400);
        }
        catch (Exception e)
        {
            pass = false;
        }
        verify(pass);
        connection.close();

        connection.close();

        session.setMethod("GET");
        // Same getconfigtemplate path as the first request, but with no query string at all.
        session.setURI("/ddns/getconfigtemplate");
        pass = true;
        try
        {
            connection = session.connect();
            connection.checkStatus(400);
        }
        catch (Exception e)
        {
            pass = false;
        }
        verify(pass);
        connection.close();
    }

    /**
     * Runs the checks in a fixed order and closes connection after each one, because every check
     * replaces the shared field with its own connection. verifySc must come first since it reads
     * the connection setup opened, and verifyGetProviders must precede verifyGetConfigTemplate to
     * set the provider flags. verifyFailure closes each of its connections itself.
     */
    public void test()
        throws NiagaraDaemonTestException
    {
        verifySc();
        connection.close();

        verifyGetStatus();
        connection.close();

        verifyGetConfig();
        connection.close();

        verifyGetProviders();
        connection.close();

        verifyGetConfigTemplate();
        connection.close();

        verifyFailure();
    }

    /**
     * Shared by every check; each one replaces it with its latest request, so closing it releases
     * only the most recent connection.
     */
    private HttpConnection connection;
    /**
     * The most recently parsed reply; setup fills it with the /ddns body, and each check that
     * parses a reply overwrites it.
     */
    private XElem xmlResponse;

    /**
     * Set by verifyGetProviders when the provider list names tzo, easy or example, and read by
     * verifyGetConfigTemplate to decide which templates to request. All start false, so without a
     * prior verifyGetProviders call no template is checked.
     */
    boolean tzoSupported = false;
    boolean easySupported = false;
    boolean exampleSupported = false;
}
