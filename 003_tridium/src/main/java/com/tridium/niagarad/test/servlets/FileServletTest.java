/*
 * Exercises the daemon's file servlet over HTTP: HEAD and GET on files, filesystem info, directory
 * listings, mkdir, rename, delete, POST uploads, and the transaction modes none, standalone, new,
 * current, commit and abort. Each step gets a session from NiagaraDaemonServletTestRunner, sets a
 * method and a URI, connects, and checks the status and then the headers or the parsed XML body.
 * The URI's query string selects the operation. Results are reported through verify. All steps
 * share the connection field, and each step closes the previous connection before it opens the
 * next one. test() runs the groups in a fixed order because several steps create or rename server
 * files and undo those changes later.
 */
package com.tridium.niagarad.test.servlets;

import com.tridium.niagarad.http.HttpDateFormat;
import com.tridium.niagarad.test.NiagaraDaemonServletTestRunner;
import com.tridium.niagarad.test.NiagaraDaemonTest;
import com.tridium.niagarad.test.NiagaraDaemonTestException;
import com.tridium.niagarad.test.http.HttpConnection;
import com.tridium.niagarad.test.http.HttpException;
import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.util.FileUtil;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XException;
import com.tridium.niagarad.xml.XParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

/**
 * Test our file HTTP servlet.
 */
public class FileServletTest extends NiagaraDaemonTest
{
    /**
     * The single open HTTP connection shared by every step. setup opens it. Each step closes it
     * before assigning a new one. test() and cleanup close whatever connection the previous step
     * left open. verifyHead reads the connection that setup made without reconnecting, so setup
     * has to run before it.
     */
    private HttpConnection connection;
    /**
     * Root element of the most recent XML body parsed from a response, overwritten by each step
     * that parses one. If connect, the status check or the parse fails, the assignment is skipped,
     * and the checks that follow read the earlier step's value.
     */
    private XElem xmlResponse;

    /**
     * Create the connection we'll use.
     */
    public void setup() throws Exception
    {
        // Create a session for this test.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

        // HEAD returns headers only. The sendCrc=true query asks the servlet to add a File-CRC
        // header, and verifyHead requires that header on exactly this connection.
        session.setMethod("HEAD");
        session.setURI("/niagara/modules/baja.jar?sendCrc=true");
        // The connection is left open on purpose: the first checks in verifyHead read its status
        // and headers without sending a new request.
        connection = session.connect();
    }

    /**
     * Close the connection;
     */
    public void cleanup() throws Exception
    {
        // Closes the connection the last step left in the field; test() closes the earlier ones
        // between groups.
        connection.close();
    }

    /**
     * Perform a HEAD request on a file.
     */
    public void verifyHead()
    {
        try
        {
            // checkOk signals a non-OK status through HttpException. The catch turns that into a
            // failed verify instead of letting it leave the method, so the header checks below
            // still run.
            connection.checkOk();
        }
        catch(HttpException hee)
        {
            verify(false);
        }

        // One flag per expected header. A flag is set only when its name appears in the
        // enumeration, so an absent header is caught after the loop, not inside it.
        boolean foundContentType = false;
        boolean foundContentLength = false;
        boolean foundLastModified = false;
        boolean foundFileCrc = false;

        Enumeration rhEnum = connection.getResponseHeaderNames();
        String headername = null;
        // Header names are compared with equalsIgnoreCase because HTTP header names are
        // case-insensitive, so content-type and Content-Type both match. Any header other than
        // these four is ignored.
        while (rhEnum.hasMoreElements())
        {
            headername = (String)rhEnum.nextElement();

            if (headername.equalsIgnoreCase("Content-Type"))
            {
                foundContentType = true;
                // Only emptiness is checked. A header that is present but has no value still
                // fails, while any non-empty text passes.
                verify(connection.getResponseHeader(headername).length() != 0, "Invalid Content-Type in ReponseHeader");
            }
            else if (headername.equalsIgnoreCase("Content-Length"))
            {
                foundContentLength = true;
                verify(connection.getResponseHeader(headername).length() != 0, "Invalid Content-Length in ReponseHeader");
            }
            else if (headername.equalsIgnoreCase("Last-Modified"))
            {
                foundLastModified = true;
                verify(connection.getResponseHeader(headername).length() != 0, "Invalid Last-Modified in ReponseHeader");
                try
                {
                    // HttpDateFormat.parse throws IllegalArgumentException for text it cannot read
                    // as an HTTP date, so reaching verify(true) means the value parsed. The parsed
                    // date itself is discarded.
                    HttpDateFormat.parse(connection.getResponseHeader(headername));
                    verify(true);
                    /* Success */
                }
                catch(IllegalArgumentException iae)
                {
                    verify(false, "Invalid Last-Modified value " + connection.getResponseHeader(headername) + " in ResponseHeader");
                }
            }
            else if (headername.equalsIgnoreCase("File-CRC"))
            {
                foundFileCrc = true;
                verify(connection.getResponseHeader(headername).length() != 0, "File-CRC in ReponseHeader");
            }
        }

        // These checks run after the loop, so a response with no headers at all fails all four of
        // them.
        verify(foundContentType, "Did not find Content-Type in ResponseHeader");
        verify(foundContentLength, "Did not find Content-Length in ResponseHeader");
        verify(foundLastModified, "Did not find Last-Modified in ResponseHeader");
        verify(foundFileCrc, "Did not find File-CRC in ResponseHeader");

        // Now try and do another Head request on the same file, except don't ask for crc this time.
        foundContentType = false;
        // The flags are reused for the second request and must start false again. Otherwise the
        // results of the first HEAD would satisfy the checks after the second one.
        foundContentLength = false;
        foundLastModified = false;
        foundFileCrc = false;
        // The setup connection is closed here because the field is about to be replaced by the
        // second HEAD's connection.
        connection.close();

        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("HEAD");
        // Same file without sendCrc: File-CRC is opt-in, so it must now be absent while the other
        // three headers stay present.
        session.setURI("/niagara/modules/baja.jar");
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        rhEnum = connection.getResponseHeaderNames();
        headername = null;
        while (rhEnum.hasMoreElements())
        {
            headername = (String)rhEnum.nextElement();

            if (headername.equalsIgnoreCase("Content-Type"))
                foundContentType = true;
            else if (headername.equalsIgnoreCase("Content-Length"))
                foundContentLength = true;
            else if (headername.equalsIgnoreCase("Last-Modified"))
                foundLastModified = true;
            else if (headername.equalsIgnoreCase("File-CRC"))
                foundFileCrc = true;
        }

        verify(foundContentType, "Did not find Content-Type in ResponseHeader");
        verify(foundContentLength, "Did not find Content-Length in ResponseHeader");
        verify(foundLastModified, "Did not find Last-Modified in ResponseHeader");
        // The inverse of the earlier check: finding File-CRC when sendCrc was not sent fails the
        // step.
        verify(!foundFileCrc, "Found File-CRC in ResponseHeader when not asked for");

        // Now try and do another HEAD request on a file that doesn't exist
        connection.close();
        // The session is reused and only the URI changes, so the method stays HEAD. A missing file
        // must give 404, not an empty 200.
        session.setURI("/niagara/modules/boofar.jar");
        try
        {
            connection = session.connect();
            // checkStatus compares against one exact code, here 404. Any other code, including
            // 200, is expected to end in the catch below as a failed verify.
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);    // file not found
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * Perform a GET request with fsinfo to get filesystem information.
     */
    public void verifyFileSystemInfo() throws NiagaraDaemonTestException
    {
        // Create a session for this test.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        // fsinfo=true turns a GET on a file URI into a query about the filesystem that holds the
        // file. The body is XML, not the file's bytes.
        session.setURI("/niagara/modules/baja.jar?fsinfo=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            // XParser.make wraps the response stream, and parse() returns the document's root
            // element, which the checks below read from the shared field.
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // check the contents of the xml response
        String tagValue;
        String xmlElementName = xmlResponse.name();
        // The root element must be named filesystem. Its numeric facts are attributes, read with
        // get(name, null), so a missing attribute comes back as null instead of throwing.
        verify(xmlElementName.equals("filesystem"));
        tagValue = xmlResponse.get("root", null);
        verify(tagValue != null, "Missing root in filesystem xml");
        tagValue = xmlResponse.get("totalKb", null);
        verify(tagValue != null, "Missing totalKb in filesystem xml");
        try
        {
            // Integer.parseInt bounds each value to int. A totalKb of 2147483648 or more, which is
            // 2 TiB of storage, fails here just like non-numeric text. A null value from a missing
            // attribute also throws NumberFormatException, so a missing attribute is reported
            // twice: once above and once here.
            Integer.parseInt(tagValue);
        }
        catch (NumberFormatException e)
        {
            verify(false, "Invalid totalKb value " + tagValue);
        }
        tagValue = xmlResponse.get("freeKb", null);
        verify(tagValue != null, "Missing freeKb in filesystem xml");
        try
        {
            Integer.parseInt(tagValue);
        }
        catch (NumberFormatException e)
        {
            verify(false, "Invalid freeKb value " + tagValue);
        }
        // blockSize gets the same presence and int checks. No relation between it and the kilobyte
        // counts is checked.
        tagValue = xmlResponse.get("blockSize", null);
        verify(tagValue != null, "Missing blockSize in filesystem xml");
        try
        {
            Integer.parseInt(tagValue);
        }
        catch (NumberFormatException e)
        {
            verify(false, "Invalid blockSize value " + tagValue);
        }
        // currentFileCount and maxFileCount are checked only as ints. They are not compared with
        // each other, so a current count above the maximum still passes.
        tagValue = xmlResponse.get("currentFileCount", null);
        verify(tagValue != null, "Missing currentFileCount in filesystem xml");
        try
        {
            Integer.parseInt(tagValue);
        }
        catch (NumberFormatException e)
        {
            verify(false, "Invalid currentFileCount value " + tagValue);
        }
        tagValue = xmlResponse.get("maxFileCount", null);
        verify(tagValue != null, "Missing maxFileCount in filesystem xml");
        try
        {
            Integer.parseInt(tagValue);
        }
        catch (NumberFormatException e)
        {
            verify(false, "Invalid maxFileCount value " + tagValue);
        }
    }

    /**
     * Perform a directory list request.
     */
    public void verifyDirectoryList()
    {
        // Create a session for this test.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
        session.setMethod("GET");
        // recurse=false on the /niagara root lists only the top directory's immediate entries. The
        // root element is named / and every child directory element must be empty.
        session.setURI("/niagara?recurse=false");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // check the contents of the xml response
        XElem[] children = null;
        verify(xmlResponse.name().equals("directory"), "Root xml element is not named directory");
        verify(xmlResponse.get("name", null) != null, "Root xml element missing name");
        // The one-argument get is called only after the line above checked that the attribute
        // exists. Without sendPath, path must be absent on the root and on every child.
        verify(xmlResponse.get("name").equals("/"), "Root xml element not named /");
        verify(xmlResponse.get("path", null) == null, "Xml directory element has path without being specified");
        children = xmlResponse.elems();
        // Every child must be a file or a directory element. Any other element name fails the
        // step, so a new kind of entry in the listing would need its own branch.
        for (int i=0; i<children.length; i++)
        {
            String elementName = children[i].name();

            if (elementName.equals("file"))
            {
                verify(children[i].get("name", null) != null, "Xml element missing name attribute");
                try
                {
                    // geti is called only for its side effect: the XException catch is where a
                    // missing or non-integer size is reported. The returned value is discarded.
                    children[i].geti("size");
                }
                catch(XException xe)
                {
                    verify(false, "Invalid size in file xml element");
                }
                // lastModified must be present and readable by HttpDateFormat.parse, the same date
                // format the HEAD check above requires of the Last-Modified header.
                String ctm = children[i].get("lastModified", null);
                verify(ctm != null, "Missing lastModified attribute in file xml element");
                try
                {
                    HttpDateFormat.parse(ctm);
                    /* Success */
                }
                catch(IllegalArgumentException iae)
                {
                    verify(false, "Invalid date in file xml element");
                }
                // Without sendCrc, file elements must carry no crc attribute. Compare the bin
                // listing below, where crc is required.
                verify(children[i].get("crc", null) == null, "Crc included in file element when not specified");
                verify(children[i].get("path", null) == null, "Xml file element has path without being specified");
            }
            else if (elementName.equals("directory"))
            {
                verify(children[i].get("name", null) != null, "Xml directory element missing name attribute");
                // With recurse=false, a child directory element has no nested elements, whatever
                // the directory holds on disk.
                verify(children[i].elems().length == 0, "Directory is recursive but not specified in url");
                verify(children[i].get("path", null) == null, "Xml directory element has path without being specified");
            }
            else
            {
                verify(false, "Unexpected xml element \"" + elementName + "\" under root directory");
            }
        }

        // Now try and do a recursive request
        connection.close();
        session.setMethod("GET");
        // The same listing with recurse=true. Child directories may now carry nested elements, and
        // at least one of them must.
        session.setURI("/niagara?recurse=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        verify(xmlResponse.name().equals("directory"), "Root xml element is not named directory");
        verify(xmlResponse.get("name", null) != null, "Root xml element missing name");
        verify(xmlResponse.get("name").equals("/"), "Root xml element not named /");
        verify(xmlResponse.get("path", null) == null, "Xml directory element has path without being specified");
        children = xmlResponse.elems();
        boolean foundRecursiveEntry = false;
        for (int i=0; i<children.length; i++)
        {
            String elementName = children[i].name();

            if (elementName.equals("file"))
            {
                verify(children[i].get("name", null) != null, "Xml element missing name attribute");
                try
                {
                    children[i].geti("size");
                }
                catch(XException xe)
                {
                    verify(false, "Invalid size in file xml element");
                }
                String ctm = children[i].get("lastModified", null);
                verify(ctm != null, "Missing lastModified attribute in file xml element");
                try
                {
                    HttpDateFormat.parse(ctm);
                    /* Success */
                }
                catch(IllegalArgumentException iae)
                {
                    verify(false, "Invalid date in file xml element");
                }
                verify(children[i].get("crc", null) == null, "Crc included in file element when not specified");
                verify(children[i].get("path", null) == null, "Xml file element has path without being specified");
            }
            else if (elementName.equals("directory"))
            {
                verify(children[i].get("name", null) != null, "Xml directory element missing name attribute");
                // Only the first level of children is examined. One non-empty child directory is
                // enough to set the flag, so if every directory under the root is empty on disk,
                // this step fails.
                if (children[i].elems().length != 0)
                    foundRecursiveEntry = true;
                verify(children[i].get("path", null) == null, "Xml directory element has path without being specified");
            }
            else
            {
                verify(false, "Unexpected xml element \"" + elementName + "\" under root directory");
            }
        }
        // Reported after the loop, so a root with no directory children at all also fails.
        verify(foundRecursiveEntry, "Did not find a single recursive entry under niagara");

        // Now try and do a non-recursive request with sendCrc on a url that is not a root
        connection.close();
        session.setMethod("GET");
        // A non-root URI: the root element is named after the last path segment, bin, instead of
        // /. sendCrc=true adds a crc attribute to each file element.
        session.setURI("/niagara/bin?recurse=false&sendCrc=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false, "Failed to connect to /niagara/bin");
        }
        verify(xmlResponse.name().equals("directory"), "Root xml element is not named directory");
        verify(xmlResponse.get("name", null) != null, "Root xml element missing name");
        verify(xmlResponse.get("name").equals("bin"), "Root xml element not named bin");
        verify(xmlResponse.get("path", null) == null, "Xml directory element has path without being specified");
        children = xmlResponse.elems();
        for (int i=0; i<children.length; i++)
        {
            String elementName = children[i].name();

            if (elementName.equals("file"))
            {
                verify(children[i].get("name", null) != null, "Xml element missing name attribute");
                try
                {
                    children[i].geti("size");
                }
                catch(XException xe)
                {
                    verify(false, "Invalid size in file xml element");
                }
                String ctm = children[i].get("lastModified", null);
                verify(ctm != null, "Missing lastModified attribute in file xml element");
                try
                {
                    HttpDateFormat.parse(ctm);
                    /* Success */
                }
                catch(IllegalArgumentException iae)
                {
                    verify(false, "Invalid date in file xml element");
                }
                try
                {
                    // getl reads crc as a long, so values above 2147483647 still parse. As with
                    // geti, only the XException matters and the value is discarded. The path
                    // attribute of children is not checked in this listing.
                    children[i].getl("crc");
                }
                catch(XException xe)
                {
                    verify(false, "Missing or invalid crc argument in file elem");
                }
            }
            else if (elementName.equals("directory"))
            {
                verify(children[i].get("name", null) != null, "Xml directory element missing name attribute");
                // Directories under bin must still be empty elements because recurse is false. The
                // crc requirement applies only to file elements.
                verify(children[i].elems().length == 0, "Directory is recursive but not specified in url");
            }
            else
            {
                verify(false, "Unexpected xml element \"" + elementName + "\" under root directory");
            }
        }

        // Now try and do a recursive request with sendCrc and sendPath
        connection.close();
        session.setMethod("GET");
        // All three flags together. Only the root's name and path are checked for this request.
        // Its children are not examined.
        session.setURI("/niagara?recurse=true&sendCrc=true&sendPath=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        verify(xmlResponse.name().equals("directory"), "Root xml element is not named directory");
        verify(xmlResponse.get("name", null) != null, "Root xml element missing name");
        verify(xmlResponse.get("name").equals("/"), "Root xml element not named /");
        // The opposite of every earlier path check: with sendPath=true, the root must carry a path
        // attribute.
        verify(xmlResponse.get("path", null) != null, "Xml directory element does not include path although specified");
    }

    /**
     * Create a directory, rename it, and delete it.
     */
    public void verifyCreateRenameDeleteDirectory()
    {
        // Create a session for this test.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

        // attempt to delete a non-existing directory
        session.setMethod("DELETE");
        // DELETE of a directory that may not exist must still return 200 with an XML body. It also
        // clears any foobaz left on the server, so the rename below targets a free name.
        session.setURI("/niagara/bin/foobaz");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // should delete without error
        }
        catch (Exception e)
        {
            verify(false);
        }

        connection.close();
        // delete the directory in case it exists
        session.setMethod("DELETE");
        // foobar is cleared the same way, so the mkdir below starts from an absent directory.
        session.setURI("/niagara/bin/foobar");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        connection.close();
        // create a directory
        session.setMethod("GET");
        // Directory creation is a GET with mkdir=true, not a separate HTTP method. The response
        // still carries an XML body.
        session.setURI("/niagara/bin/foobar?mkdir=true");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // create a directory
        }
        catch (Exception e)
        {
            verify(false);
        }

        connection.close();
        // get info on the directory
        session.setMethod("GET");
        // A plain GET on the new directory must return 200, which shows that mkdir created it.
        session.setURI("/niagara/bin/foobar");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // Get a directory
        }
        catch (Exception e)
        {
            verify(false);
        }

        connection.close();
        // rename the directory
        session.setMethod("GET");
        // rename=foobaz is resolved beside the source, so /niagara/bin/foobar becomes
        // /niagara/bin/foobaz. The next two requests check the old name and the new name.
        session.setURI("/niagara/bin/foobar?rename=foobaz");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // rename a directory
        }
        catch (Exception e)
        {
            verify(false);
        }

        // try and access under the original name
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/bin/foobar");
        try
        {
            connection = session.connect();
            // A 404 on the old name shows the rename moved the directory rather than copying it.
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);  // not found since renamed
            verify(true);  // verify the original name is gone
        }
        catch (Exception e)
        {
            verify(false);
        }

        // try and access under the new name
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/bin/foobaz");
        try
        {
            connection = session.connect();
            // The new name must answer 200. Its body is not parsed.
            connection.checkOk();
            verify(true);  // verify the new name exists
        }
        catch (Exception e)
        {
            verify(false);
        }

        // delete the directory at its newest name
        connection.close();
        session.setMethod("DELETE");
        // Deleting under the new name leaves bin as it was before this method ran.
        session.setURI("/niagara/bin/foobaz");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // delete the directory at its newest name
        }
        catch (Exception e)
        {
            verify(false);
        }

        // try and access under the new name
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/bin/foobaz");
        try
        {
            connection = session.connect();
            // The final 404 shows the delete removed the renamed directory.
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);  // not found since deleted
            verify(true);  // verify the new name is gone
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * Test standalone and complex transactions
     */
    public void verifyTransaction()
    {
        // Each request in a transaction goes out on a fresh connection. What ties the requests
        // together is the transactionId response header from transaction=new, echoed back as a
        // query parameter.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

        // test a standalone (transaction = none)
        session.setMethod("GET");
        // transaction=none: the mkdir is sent with no transaction to join. Checking SC_OK here is
        // equivalent to the checkOk used elsewhere.
        session.setURI("/niagara/bin/foobiebarbaz?mkdir=true&transaction=none");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_OK);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // delete the directory again
        session.setMethod("DELETE");
        session.setURI("/niagara/bin/foobiebarbaz?transaction=none");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // test a standalone (transaction = standalone)
        session.setMethod("GET");
        // standalone is exercised exactly like none. Only status and parse are checked, so this
        // test shows no difference between the two modes.
        session.setURI("/niagara/bin/foobiebarbaz?mkdir=true&transaction=standalone");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // delete the directory again
        session.setMethod("DELETE");
        session.setURI("/niagara/bin/foobiebarbaz?transaction=standalone");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // test a complex (transaction = new)
        String tmpId1 = null;
        session.setMethod("GET");
        // transaction=new starts a transaction, and the server returns its id in the transactionId
        // header. A null id fails here and would put the text null into the next three URIs.
        session.setURI("/niagara/bin/foobiebarbaz?mkdir=true&transaction=new");
        try
        {
            connection = session.connect();
            connection.checkOk();

            tmpId1 = connection.getResponseHeader("transactionId");
            verify(tmpId1 != null);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // use the transaction to create another directory
        session.setMethod("GET");
        // transaction=current joins the transaction named by transactionId, so this second mkdir
        // belongs to the same unit as the first.
        session.setURI("/niagara/bin/foobiebarbazboom?mkdir=true&transaction=current&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // commit the transaction
        session.setMethod("GET");
        // Commit is sent to the root URI because it names a transaction, not a file. It applies
        // both mkdirs made under tmpId1.
        session.setURI("/niagara?transaction=commit&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        connection.close();

        // now delete both directories in a new transaction
        session.setMethod("DELETE");
        // The delete pair mirrors the create pair. The first DELETE opens a transaction and the
        // second joins it. The commit that follows removes both directories, so the abort sequence
        // below starts from neither existing.
        session.setURI("/niagara/bin/foobiebarbaz?transaction=new");
        // The id is cleared before each new transaction, so a failed header read cannot reuse the
        // id of a transaction that has already been committed.
        tmpId1 = null;
        try
        {
            connection = session.connect();
            connection.checkOk();
            tmpId1 = connection.getResponseHeader("transactionId");
            verify(tmpId1 != null);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        session.setMethod("DELETE");
        session.setURI("/niagara/bin/foobiebarbazboom?transaction=current&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // commit the transaction
        session.setMethod("GET");
        session.setURI("/niagara?transaction=commit&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // recreate the directories and test an abort at this point
        session.setMethod("GET");
        // The same two mkdirs in a fresh transaction, this time followed by an abort instead of a
        // commit.
        session.setURI("/niagara/bin/foobiebarbaz?mkdir=true&transaction=new");
        tmpId1 = null;
        try
        {
            connection = session.connect();
            connection.checkOk();
            tmpId1 = connection.getResponseHeader("transactionId");
            verify(tmpId1 != null);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // use the transaction to create another directory
        session.setMethod("GET");
        session.setURI("/niagara/bin/foobiebarbazboom?mkdir=true&transaction=current&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // abort the transaction
        session.setMethod("GET");
        // abort discards the transaction. Only its status is checked; whether the directories
        // exist afterwards is not checked.
        session.setURI("/niagara?transaction=abort&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * Try and do a POST.
     */
    public void verifyTransfer()
    {
        // Create a session for this test.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

        // get a file from the server
        session.setMethod("GET");
        // GET with sendCrc=true returns the file's bytes plus a File-CRC header, which the
        // downloaded copy is checked against.
        session.setURI("/niagara/lib/system.properties?sendCrc=true");
        try
        {
            connection = session.connect();
            connection.checkOk();

            // The download goes to a temp file because FileUtil.getCrc works on a File.
            // deleteOnExit removes the file when the JVM exits.
            File tmpfile = File.createTempFile("niagaraDaemonTest", "");
            tmpfile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tmpfile);

            try
            {
                // fos is closed in finally, so every piped byte is written before getCrc reads the
                // file, and the stream is released even if pipe throws.
                FileUtil.pipe(connection.getInputStream(), fos);
            }
            finally
            {
                fos.close();
            }
            verify(true);  // get a file
            // verify the headers
            verify(connection.getResponseHeader("Content-Type") != null, "Response header list is missing Content-Type");
            verify(connection.getResponseHeader("Content-Length") != null, "Response header list is missing Content-Length");
            verify(connection.getResponseHeader("Last-Modified") != null, "Response header list is missing Last-Modified");
            // verify that the CRC is ok
            long remoteCrc = Long.valueOf(connection.getResponseHeader("File-CRC")).longValue();
            // remoteCrc above comes from the File-CRC header as a decimal long. If the header is
            // absent, Long.valueOf throws NumberFormatException and the catch reports the step as
            // failed. fileCrc is the same CRC taken over the local copy and is used in the
            // message.
            long fileCrc = FileUtil.getCrc(tmpfile);
            verify(remoteCrc == FileUtil.getCrc(tmpfile), "Error local (" + fileCrc + ") and remote (" + remoteCrc+ ") do not match!");
        }
        catch (Exception e)
        {
            verify(false);
        }

        // make sure that the file that we are writing to does not exist
        connection.close();
        session.setMethod("DELETE");
        // DELETE of a file that may not exist returns 200, so this clears the upload target
        // whether or not an earlier run left it behind.
        session.setURI("/niagara/lib/foobar.properties");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // delete a file
        }
        catch (Exception e)
        {
            verify(false);
        }

        // put a file on the server
        connection.close();
        // POST uploads the request body as the file at this URI. A newly created file must answer
        // 201 Created, not 200.
        session.setMethod("POST");
        session.setURI("/niagara/lib/foobar.properties");
        FileWriter fw = null;
        FileInputStream fis = null;
        try
        {
            File tmpFile = File.createTempFile("niagaraDaemonTestPost", "");
            tmpFile.deleteOnExit();
            fw = new FileWriter(tmpFile);
            fw.write("This is a test");
            // flush writes the buffered text to the temp file before fis opens it. Without it,
            // tmpFile.length() could read 0 instead of 14, the byte length of "This is a test",
            // and an empty body would be sent.
            fw.flush();

            fis = new FileInputStream(tmpFile);
            // connect takes the body length first and the stream second. The length comes from the
            // file on disk, so it has to match what fis will deliver.
            connection = session.connect(tmpFile.length(), fis);
            connection.checkStatus(HttpServletResponse.SC_CREATED);
            fis.close();
            verify(true);  // post a file
        }
        catch(Exception e)
        {
            verify(false);
        }
        finally
        {
            try
            {
                // Both streams are closed again here. Closing an already closed stream has no
                // effect, and the empty catches also absorb the NullPointerException when a stream
                // was never opened.
                fw.close();
            }
            catch(Exception eee) { }
            try
            {
                fis.close();
            }
            catch (Exception eee) { }
        }
        connection.close();
        // HEAD after the POST must return 200, which shows the upload exists before its content is
        // read back.
        session.setMethod("HEAD");
        session.setURI("/niagara/lib/foobar.properties");
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);  // check if a file was posted
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/lib/foobar.properties");
        BufferedReader br = null;
        FileOutputStream receive = null;
        try
        {
            connection = session.connect();
            connection.checkOk();
            File tmpFile = File.createTempFile("niagaraDaemonTestReceive", "");
            tmpFile.deleteOnExit();
            receive = new FileOutputStream(tmpFile);
            FileUtil.pipe(connection.getInputStream(), receive);
            // flush runs before the FileReader opens the same file, so the read sees the piped
            // bytes. receive itself is closed only in finally.
            receive.flush();
            br = new BufferedReader(new FileReader(tmpFile));
            // Only the first line is compared, ignoring case, with the posted text. If the file is
            // empty, readLine returns null, the call below throws, and the step fails.
            String rval = br.readLine();
            verify(rval.equalsIgnoreCase("This is a test"));  // check if a file was posted
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            try { br.close(); } catch (Exception eee) { }
            try { receive.close(); } catch (Exception eee) { }
        }
        connection.close();
        // now do a put of the file with the same name as the first put, only while in a transaction,
        // then commit the transaction and verify that the file still exists (a complex transaction must
        // be committed to really have an effect)
        session.setMethod("DELETE");
        // Deletes the uploaded file so the transactional POST below starts with the name free. The
        // 404 expected by the next HEAD depends on this.
        session.setURI("/niagara/lib/foobar.properties");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // delete a file
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();

        // Put a file within a new transaction
        session.setMethod("POST");
        // POST with transaction=new still answers 201 and returns the transaction id in the
        // transactionId header, but the file stays invisible until commit.
        session.setURI("/niagara/lib/foobar.properties?transaction=new");
        String tmpId1 = null;
        try
        {
            File tmpFile = File.createTempFile("niagaraDaemonTestTransactionPost", "");
            tmpFile.deleteOnExit();
            fw = new FileWriter(tmpFile);
            fw.write("This is another test");
            fw.flush();

            fis = new FileInputStream(tmpFile);
            connection = session.connect(tmpFile.length(), fis);
            connection.checkStatus(HttpServletResponse.SC_CREATED);

            tmpId1 = connection.getResponseHeader("transactionId");
            verify(tmpId1 != null);
            fis.close();
            verify(true);  // post a file
        }
        catch (Exception e)
        {
            verify(false);
        }
        finally
        {
            try { fw.close(); } catch (Exception eee) { }
            try { fis.close(); } catch (Exception eee) { }
        }

        // Now verify that the file was not created yet
        connection.close();
        session.setMethod("HEAD");
        session.setURI("/niagara/lib/foobar.properties");
        try
        {
            connection = session.connect();
            // A 404 here shows the POST is held in the transaction and not yet applied.
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);
            verify(true);  // verified that the file does not yet exist
        }
        catch (Exception e)
        {
            verify(false);
        }

        // Put a second file within the current transaction
        connection.close();
        session.setMethod("POST");
        // The second file, foobar.properties2, joins the same transaction by sending the id
        // returned by the first POST.
        session.setURI("/niagara/lib/foobar.properties2?transaction=current&transactionId=" + tmpId1);
        try
        {
            File tmpFile = File.createTempFile("niagaraDaemonTestTransactionPost2", "");
            tmpFile.deleteOnExit();
            fw = new FileWriter(tmpFile);
            fw.write("This is yet another test");
            fw.flush();

            fis = new FileInputStream(tmpFile);
            connection = session.connect(tmpFile.length(), fis);
            connection.checkStatus(HttpServletResponse.SC_CREATED);
            fis.close();
            verify(true);  // post a file
        }
        catch (Exception e)
        {
            verify(false);
        }
        finally
        {
            try { fw.close(); } catch (Exception eee) { }
            try { fis.close(); } catch (Exception eee) { }
        }

        // verify that the second file has not been created yet
        connection.close();
        session.setMethod("HEAD");
        session.setURI("/niagara/lib/foobar.properties2");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);
            verify(true);  // verified that the file does not yet exist
        }
        catch (Exception e)
        {
            verify(false);
        }

        // commit the transaction
        connection.close();
        session.setMethod("GET");
        // Commit applies both held uploads. The two HEADs below expect 200 where the two above
        // expected 404.
        session.setURI("/niagara?transaction=commit&transactionId=" + tmpId1);
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // commit the transaction
        }
        catch (Exception e)
        {
            verify(false);
        }

        // make sure that the file was created after the commit
        connection.close();
        session.setMethod("HEAD");
        session.setURI("/niagara/lib/foobar.properties");
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);  // verified that the file was posted
        }
        catch (Exception e)
        {
            verify(false);
        }

        // make sure that the second file was created after the commit
        connection.close();
        session.setMethod("HEAD");
        session.setURI("/niagara/lib/foobar.properties2");
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);  // verified that the second file was posted
        }
        catch (Exception e)
        {
            verify(false);
        }

        // remove both generated files
        connection.close();
        session.setMethod("DELETE");
        // Both files are deleted outside any transaction, which leaves lib as it was before
        // verifyTransfer ran.
        session.setURI("/niagara/lib/foobar.properties");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // delete a file
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        session.setMethod("DELETE");
        session.setURI("/niagara/lib/foobar.properties2");
        try
        {
            connection = session.connect();
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // delete a file
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * Test for errors.
     */
    public void verifyError()
    {
        // Create a session for this test.
        NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();

        // try and get a file name that doesn't exist
        session.setMethod("GET");
        // The same missing name is used for GET, HEAD, DELETE and rename to show each method's
        // answer for an absent path: 404 for reads and rename, 200 for DELETE.
        session.setURI("/niagara/bin/foobiebarbaz");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);  // 404 not found sent for get when no file
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // Now try to get the same file with a HEAD
        connection.close();
        session.setMethod("HEAD");
        session.setURI("/niagara/bin/foobiebarbaz");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);  // 404 not found sent for get when no file
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // now try and delete a file that doesn't exist
        connection.close();
        session.setMethod("DELETE");
        session.setURI("/niagara/bin/foobiebarbaz");
        try
        {
            connection = session.connect();
            // DELETE of a missing path counts as success and still returns an XML body.
            connection.checkOk();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);  // nothing to delete
        }
        catch (Exception e)
        {
            verify(false);
        }

        // now try (and fail) to rename a file that doesn't exist
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/bin/foobiebarbaz?rename=foobaz");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // now try (and fail) to use a non-existing transaction
        connection.close();
        session.setMethod("GET");
        // GET with transaction=current and an id that no transaction=new response in this test
        // returned must answer 404. The next request expects the same when the id is left out.
        session.setURI("/niagara/bin/foobiebarbaz?transaction=current&transactionId=213431251511");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // now try (and fail) to use a transaction without an id
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/bin/foobiebarbaz?transaction=current");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_NOT_FOUND);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // now try (and fail) to delete within a non-existing transaction
        connection.close();
        session.setMethod("DELETE");
        // For DELETE, the same unknown or missing transaction id answers 400 instead of 404, so
        // the error status depends on the method.
        session.setURI("/niagara/bin/foobiebarbaz?transaction=current&transactionId=213431251511");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // now try (and fail) to delete within a transaction without an id
        connection.close();
        session.setMethod("DELETE");
        session.setURI("/niagara/bin/foobiebarbaz?transaction=current");
        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // Now try and rename a file that does exist (rename system.properties to foobaz/asdf)
        connection.close();
        session.setMethod("GET");
        // After this rename succeeds, lib/system.properties no longer exists on the server, so any
        // later step in this run that reads it by that name gets 404 instead, until the last step
        // renames it back.
        session.setURI("/niagara/lib/system.properties?rename=foobaz/asdf");
        try
        {
            connection = session.connect();
            // The rename target includes the subdirectory foobaz. A 200 here means
            // system.properties now sits at lib/foobaz/asdf, which is where the last two steps
            // expect it.
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // ----------------------------------------
        // try and delete a file with a non-existing transaction
        connection.close();
        session.setMethod("DELETE");
        // transaction is set to a value that matches none of the modes used elsewhere in this
        // test, and the server must answer 400. The file is renamed away at this point.
        session.setURI("/niagara/lib/system.properties?transaction=fffffffuuuuuuuuuuuu");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        // ----------------------------------------
        // try and delete a file with a non-existing transaction with rename
        connection.close();
        session.setMethod("DELETE");
        // Adding rename to the same unrecognized transaction value does not change the answer:
        // still 400.
        session.setURI("/niagara/lib/system.properties?rename=foobar.properties&transaction=fffffffuuuuuuuuuuuu");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        // ----------------------------------------
        // rename and commit a file, without creating a transaction first
        connection.close();
        session.setMethod("GET");
        // commit on a file request that carries no transactionId answers 400. The final rename
        // back still expects the file at foobaz/asdf.
        session.setURI("/niagara/lib/system.properties?rename=foobar.properties&transaction=commit");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        // ----------------------------------------
        // make a directory and commit the creation, without creating a transaction first
        connection.close();
        session.setMethod("GET");
        // mkdir combined with commit and no transaction is rejected the same way.
        session.setURI("/niagara/lib/foo?mkdir=true&transaction=commit");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        // ----------------------------------------
        // commit a non-existing transaction
        connection.close();
        session.setMethod("GET");
        // Commit with an id that no transaction=new response in this test returned answers 400 on
        // the root URI, compared with 404 for a GET with transaction=current above.
        session.setURI("/niagara?transaction=commit&transactionId=1231251512421");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // ----------------------------------------
        // rename and abort a file, without creating a transaction first
        connection.close();
        session.setMethod("GET");
        // The abort variants mirror the commit ones and expect 400 in each case.
        session.setURI("/niagara/lib/system.properties?rename=foobar.properties&transaction=abort");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        // make a directory and abort the creation, without creating a transaction first
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara/lib/foo?mkdir=true&transaction=abort");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        // ----------------------------------------
        // abort a non-existing transaction
        connection.close();
        session.setMethod("GET");
        session.setURI("/niagara?transaction=abort&transactionId=121512412412");

        try
        {
            connection = session.connect();
            connection.checkStatus(HttpServletResponse.SC_BAD_REQUEST);
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }

        // rename system.properties back and remove the folder the first rename made
        connection.close();
        session.setMethod("GET");
        // The target ../system.properties is relative to the asdf file, so it resolves to
        // /niagara/lib/system.properties and puts the file back before the method returns.
        session.setURI("/niagara/lib/foobaz/asdf?rename=../system.properties");
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
        connection.close();
        session.setMethod("DELETE");
        // With asdf moved out, this removes the foobaz directory that the first rename left under
        // lib.
        session.setURI("/niagara/lib/foobaz");
        try
        {
            connection = session.connect();
            connection.checkOk();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
        }
    }

    /**
     * Runs the groups in a fixed order and closes the shared connection after each one, because
     * every verify method returns with its last connection still open. Each group removes the
     * names it creates or renames before it ends, so the next group starts from the same server
     * layout.
     */
    public void test() throws NiagaraDaemonTestException
    {
        // verifyHead has to come first because it reads the response to the HEAD request that
        // setup already sent.
        verifyHead();
        // Each close releases the previous group's last connection before the next group assigns a
        // new one to the field.
        connection.close();
        verifyFileSystemInfo();
        connection.close();
        verifyDirectoryList();
        connection.close();
        verifyCreateRenameDeleteDirectory();
        connection.close();
        // verifyTransaction ends right after its abort request, so the close that follows it
        // releases that connection.
        verifyTransaction();
        connection.close();
        verifyTransfer();
        connection.close();
        // verifyError renames system.properties away until its last step, so it runs last;
        // verifyTransfer, which fetches system.properties, must come before it.
        verifyError();
    }
}
