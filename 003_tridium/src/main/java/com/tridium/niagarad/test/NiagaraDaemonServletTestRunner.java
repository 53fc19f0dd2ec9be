/*
 * Runs the daemon servlet tests against a live daemon named on the command line. parseArguments
 * stores host, port, user and password in static fields, and getSession reads them to open a fresh
 * client session for the tests. run() executes the common tests in a fixed order and asks
 * ServletServletTest which servlets the platform serves. It then runs platform-specific tests only
 * for the paths found there. Each test method is run and tallied on its own, and end() prints
 * totals, failed method names and a one-line verdict.
 */
package com.tridium.niagarad.test;

import com.tridium.niagarad.test.http.NiagaraDaemonClientSession;
import com.tridium.niagarad.test.servlets.AppListServletTest;
import com.tridium.niagarad.test.servlets.AppServletTest;
import com.tridium.niagarad.test.servlets.AuthServletTest;
import com.tridium.niagarad.test.servlets.BatchServletTest;
import com.tridium.niagarad.test.servlets.CheckServletTest;
import com.tridium.niagarad.test.servlets.ClearDaemonOutputServletTest;
import com.tridium.niagarad.test.servlets.CryptoServletTest;
import com.tridium.niagarad.test.servlets.DdnsServletTest;
import com.tridium.niagarad.test.servlets.DefaultServletTest;
import com.tridium.niagarad.test.servlets.FileServletTest;
import com.tridium.niagarad.test.servlets.FilteredLogServletTest;
import com.tridium.niagarad.test.servlets.GetDaemonOutputServletTest;
import com.tridium.niagarad.test.servlets.JarServletTest;
import com.tridium.niagarad.test.servlets.ModuleInfoServletTest;
import com.tridium.niagarad.test.servlets.PlatformInfoServletTest;
import com.tridium.niagarad.test.servlets.QnxInetdServletTest;
import com.tridium.niagarad.test.servlets.QnxOsUpdateServletTest;
import com.tridium.niagarad.test.servlets.QnxServletTest;
import com.tridium.niagarad.test.servlets.ReportServletTest;
import com.tridium.niagarad.test.servlets.RequestStateServletTest;
import com.tridium.niagarad.test.servlets.ServletServletTest;
import com.tridium.niagarad.test.servlets.StopServletTest;
import com.tridium.niagarad.test.servlets.TcpIpServletTest;
import com.tridium.niagarad.test.servlets.TimeServletTest;
import com.tridium.niagarad.test.servlets.UpdateDaemonServletTest;
import com.tridium.niagarad.test.servlets.Win32GroupAdminServletTest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NiagaraDaemonServletTestRunner
{
    /**
     * Process exit codes; parseArguments exits with _RC_IMPROPER_USAGE when arguments are missing.
     */
    public static final int _RC_OK               = 0;
    public static final int _RC_IMPROPER_USAGE   = 1;
    public static final int _RC_MISSING_USER     = 2;
    public static final int _RC_MISSING_PASSWORD = 3;
    public static final int _RC_MISSING_HOST     = 4;
    public static final int _RC_MISSING_PORT     = 5;
    public static final int _RC_TEST_FAILED      = 6;

    public static final String _VERSION          = ".1";
    
    /**
     * Set by parseArguments and read by getSession. They stay 0 or null until main has parsed the
     * arguments, so getSession passes those values if it is called earlier.
     */
    public static int          _PORT              = 0;
    public static String       _HOST              = null;
    public static String       _USER              = null;
    public static String       _PASSWORD          = null;
        
    public static void usage()
    {
        System.out.println("Niagara Platform Daemon Web Test" + _VERSION);
        System.out.println("Usage: NiagaraDaemonWebTest host port user password");
        System.out.println();
        System.out.println("host:");
        System.out.println("\tA host on which a niagara daemon implementation is running");
        System.out.println("port:");
        System.out.println("\tThe port on which niagara daemon is listening for connections");
        System.out.println("user:");
        System.out.println("\tUser name for niagara daemon authentication");
        System.out.println("password:");
        System.out.println("\tPassword for niagara daemon authentication");
        System.out.println();
        System.out.println();
    }
    
    public static void main(String[] args)
    {        
        parseArguments(args);

        System.out.println();
        System.out.println("Testing with: ");
        System.out.println("\tHost: " + _HOST);
        System.out.println("\tPort: " + _PORT);
        System.out.println("\tUser: " + _USER);
        // The password is masked here; the other three values are echoed as parsed.
        System.out.println("\tPassword: ********");
        System.out.println();
        
        new NiagaraDaemonServletTestRunner().run();
    }
    
    public void run()
    {
        start();
        try
        {
            // test basic daemon operational sanity
            run(new CheckServletTest());
            run(new DefaultServletTest());
            
            // check servlet availability on test platform
            ServletServletTest servletTest = null;
            // The assignment keeps a reference, so the supported servlet list can be read after
            // the test methods have run. Every supportsServlet check below depends on this test
            // running first.
            run(servletTest = new ServletServletTest());
            // If this returns null, supportsServlet answers false and every platform-specific test
            // below is skipped.
            servletsSupported = servletTest.getSupportedServlets();
            
            // run common servlet tests
            run(new FileServletTest());
            run(new RequestStateServletTest());
            run(new FilteredLogServletTest());
            run(new AuthServletTest());
            run(new GetDaemonOutputServletTest());
            run(new ClearDaemonOutputServletTest());
            run(new AppListServletTest());
            run(new ReportServletTest());
            run(new ModuleInfoServletTest());
            run(new PlatformInfoServletTest());
            run(new JarServletTest());
            run(new TimeServletTest());
            run(new AppServletTest());
            run(new TcpIpServletTest());
            run(new BatchServletTest());
            
            // run servlet tests according to platform support
            if( supportsServlet("ddns") )
                run(new DdnsServletTest());
            
            // Each platform test is keyed by the servlet path it exercises, e.g. "acctmgt" for the
            // group admin test.
            if( supportsServlet("acctmgt") )
                run(new Win32GroupAdminServletTest());
            
            if( supportsServlet("osupdate") )
                run(new QnxOsUpdateServletTest());
           
            if( supportsServlet("qnxinetd") )
                run(new QnxInetdServletTest());

            if( supportsServlet("qnx") )
                run(new QnxServletTest());
                            
            if( supportsServlet("crypto") )
                run(new CryptoServletTest());
                        
            // run common servlet tests
            run(new UpdateDaemonServletTest());  // do this test before the stop servlet test.
            run(new StopServletTest());  // do this test last

        }
        catch(Exception e)
        {
            // An exception here is printed and swallowed so end() still prints whatever was
            // tallied. Tests after the failing point do not run.
            e.printStackTrace();
        }
        end();
    }
    
    public static NiagaraDaemonClientSession getSession()
    {
        // Builds a new session on every call from the static connection fields, so each caller
        // gets its own session.
        return new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, 
                                              NiagaraDaemonServletTestRunner._PORT, 
                                              NiagaraDaemonServletTestRunner._USER, 
                                              NiagaraDaemonServletTestRunner._PASSWORD);
    }
    
    public void run(NiagaraDaemonTest test)
    {
        start(test);
        // Counted before listing, so a test whose methods cannot be listed still counts toward
        // totalServlets.
        totalServlets++;
        try
        {
            Method[] methods = test.list();
            for(int i=0; i<methods.length; i++)
                run(test, methods[i]);
        }
        catch(Throwable e)
        {
            // Only a failure in test.list() reaches here, since run(test, method) catches every
            // Throwable itself.
            System.out.println("ERROR: Invalid test type: " + test);
            e.printStackTrace();
        }
        end(test);
    }
    
    public void run(NiagaraDaemonTest test, Method method)
    {
        // Counted before setup, so a method failing in setup still adds to totalMethods and
        // totalMethodsFailed.
        totalMethods++;
        
        try
        {
            start(test, method);
            // setup() runs before each method, and anything it throws is reported as that method's
            // failure.
            test.setup();
            method.invoke(test);
            passed(test, method, test.verifyCount);
            totalMethodsPassed++;
            // Adds the verifyCount read after the method returns; a failing method adds nothing
            // here.
            totalVerifies += test.verifyCount;
        }
        catch(InvocationTargetException e)
        {
            // invoke wraps the test's own exception in InvocationTargetException, so the target is
            // unwrapped to show the real cause.
            failed(test, method, e.getTargetException());
            totalMethodsFailed++;
        }
        catch(Throwable e)
        {
            // Catches failures outside the test body, such as from setup() or an invoke that
            // cannot call the method.
            failed(test, method, e);
            totalMethodsFailed++;
        }
    }
    
    public static void parseArguments(String[] args)
    {
        // Fewer than four arguments prints usage and exits with code 1; extra arguments are
        // ignored.
        if( (args == null) || (args.length < 4) )
        {
            System.err.println( "Missing argument(s)" );
            usage();
            System.exit( _RC_IMPROPER_USAGE );
        }

        _HOST = args[ 0 ].trim();
        // A non-numeric port throws NumberFormatException out of main; the Integer result is
        // unboxed into the int field.
        _PORT = Integer.valueOf(args[ 1 ].trim());
        _USER = args[ 2 ].trim();
        _PASSWORD = args[ 3 ].trim();
    }
    
    public void start()
    {
    }
    
    public void end()
    {
        String e = "";
        // Verdict example: 12 methods with 3 failures gives "*** 3 failures". With no methods
        // counted, "No tests ran" wins.
        if(totalMethods==0)
            e = "*** No tests ran";
        else if(totalMethodsFailed==0)
            e = "*** All tests passed!!!";
        else
            e = "*** " + totalMethodsFailed + " failures";
        
        System.out.println();
        System.out.println("  totalServlets:      " + totalServlets);
        System.out.println("  totalMethods:       " + totalMethods);
        System.out.println("  totalMethodsPassed: " + totalMethodsPassed);
        System.out.println("  totalMethodsFailed: " + totalMethodsFailed);
        System.out.println("  totalVerifies:      " + totalVerifies);
        if(failures.size() > 0)
        {
            System.out.println();
            System.out.println("Failures:");
            for(int i=0; i<failures.size(); i++)
                System.out.println("  " + failures.get(i));
        }
        System.out.println();
        System.out.println(e);
        System.out.println();
    }
    
    public void start(NiagaraDaemonTest test)
    {
        System.out.println("#### " + test.getClass().getCanonicalName() + " ####");
    }
    
    public void end(NiagaraDaemonTest test)
    {
        System.out.println();
    }
    
    public void start(NiagaraDaemonTest test, Method method)
    {
        System.out.println("-- " + test.getClass().getCanonicalName() + "." + method.getName());
    }
    
    public void passed(NiagaraDaemonTest test, Method method, int verifyCount)
    {
        System.out.println("   Passed [" + verifyCount + " verifies]");
    }
    
    public void failed(NiagaraDaemonTest test, Method method, Throwable e)
    {
        System.out.println("   FAILED");
        e.printStackTrace();
        // Records Class.method in failure order for the list that end() prints.
        failures.add(test.getClass().getCanonicalName() + "." + method.getName());
    }
        
    /**
     * Case-insensitive exact match against the paths from ServletServletTest, e.g. {"DDNS",
     * "file"} matches "ddns" but not "dd". Before that list is set, or if it is null, the answer
     * is false.
     */
    public boolean supportsServlet(String serveltPath)
    {
        if( servletsSupported == null )
            return false;
        
        for(int i=0; i<servletsSupported.length; i++)
            if( servletsSupported[i].equalsIgnoreCase(serveltPath) )
                return true;
        return false;
    }
    
    /**
     * Null until run() copies it from ServletServletTest.
     */
    private String[]           servletsSupported  = null;
    private ArrayList          failures           = new ArrayList();
    public int totalServlets;
    public int totalMethods;
    public int totalMethodsPassed;
    public int totalMethodsFailed;
    public int totalVerifies;
}
