/*
 * Runs the daemon API tests from the console. main loads the platform provider, then run() drives
 * each test class through its reflected methods and prints a tally. Each test method is counted
 * and reported as passed or failed on its own, so one failure does not stop the rest. The counters
 * and failure names gathered along the way feed the summary that end() prints last.
 */
package com.tridium.niagarad.test;

import com.tridium.niagarad.NiagaraDaemon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NiagaraDaemonAPITestRunner
{
    /**
     * args[0] names the platform provider class, loaded as the daemon loads it.
     */
    public static void main(String[] args) throws Exception
    {
        // The provider is loaded before any test runs. A missing args[0] throws
        // ArrayIndexOutOfBoundsException here, before anything else happens.
        NiagaraDaemon.loadPlatformProvider(args[0]);
        new NiagaraDaemonAPITestRunner().run();
    }

    public void run()
    {
        start();
        // An exception from building or running the test is printed and swallowed, so end() still
        // prints the summary.
        try
        {
            run(new NiagaraDaemonAPITest());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        end();
    }
    
    public void run(NiagaraDaemonTest test)
    {
        start(test);
        // Counted before listing, so a test class whose methods cannot be listed still adds to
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
            // Only a failure in test.list() reaches this catch, since each method run catches its
            // own Throwables.
            System.out.println("ERROR: Invalid test type: " + test);
            e.printStackTrace();
        }
        end(test);
    }
    
    public void run(NiagaraDaemonTest test, Method method)
    {
        totalMethods++;
        
        try
        {
            start(test, method);
            // setup() runs before every test method, and an exception from it counts as that
            // method's failure.
            test.setup();
            method.invoke(test);
            passed(test, method, test.verifyCount);
            totalMethodsPassed++;
            totalVerifies += test.verifyCount;
        }
        catch(InvocationTargetException e)
        {
            // Method.invoke wraps whatever the test method throws, so the target exception is
            // reported rather than the wrapper.
            failed(test, method, e.getTargetException());
            totalMethodsFailed++;
        }
        catch(Throwable e)
        {
            failed(test, method, e);
            totalMethodsFailed++;
        }
    }
    
    public void start()
    {
    }
    
    public void end()
    {
        String e = "";
        // Picks the verdict. No methods counted gives "No tests ran" and none failed gives the
        // pass line; otherwise the count is shown, e.g. 2 failed of 10 gives "*** 2 failures".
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
        failures.add(test.getClass().getCanonicalName() + "." + method.getName());
    }
    
    public int totalServlets;
    public int totalMethods;
    public int totalMethodsPassed;
    public int totalMethodsFailed;
    public int totalVerifies;
    /**
     * Holds Class.method names in the order the failures happened; end() lists them under
     * Failures.
     */
    private ArrayList failures = new ArrayList();
}
