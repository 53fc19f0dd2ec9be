/*
 * Holds one process-wide KeyRing. init records the base directory once and then builds the ring.
 * getInstance builds the ring on first call from security/.kr under that directory, keyed with
 * bytes from security/.km, and returns the same ring afterwards. One monitor object guards all the
 * shared state.
 */
package com.tridium.niagarad.nre.security;

import java.io.File;

public class SimpleKeyRingFactory 
{
    public final static void init(File keyRingBaseDirectory)
        throws Exception 
    {
        synchronized(monitor)
        {
            // A second init throws even when it is given the same directory.
            if (baseDir != null)
            {
                throw new SecurityException("can't reinitialize simple key ring factory");
            }
            else
            {
                baseDir = keyRingBaseDirectory;
            }
        }
        
        // Runs after the lock is released and builds the ring at once, so errors reading or
        // creating the key files come out of init itself.
        getInstance();
    }
    
    public final static boolean isInitialized()
    {
        synchronized(monitor)
        {
            return (baseDir != null);
        }
    }
    
    public final static KeyRing getInstance()
        throws Exception
    {
        synchronized(monitor)
        {
            if (baseDir == null)
            {
                throw new SecurityException("key ring must be initialized prior to calling get instance");
            }
            else if (keyRing == null)
            {
                KeyMaterial km = new SimpleKeyMaterial(new File(baseDir, "/security/.km"));
                
                keyRing = new SimpleKeyRing(new File(baseDir, "/security/.kr"), km.getKeyMaterial());
            }
            
            return keyRing;
        }
    }
    
    
    private static Object monitor   = new Object();
    private static File baseDir     = null;
    private static KeyRing keyRing  = null;
    
}
