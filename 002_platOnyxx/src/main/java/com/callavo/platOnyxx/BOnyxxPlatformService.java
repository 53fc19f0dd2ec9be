/*
 * Extends the platform service to load the "platOnyxx" native library and keep a heartbeat file
 * under /mnt/ocanfs/platform up to date. The file is set to "running" when the service starts and
 * again at steady state, and to "platform" when the component stops. The three write blocks are
 * the same except for the word they write. Each one overwrites the file, and any write failure is
 * ignored.
 */
package com.callavo.platOnyxx;

import com.tridium.platform.BPlatformService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 ** OnyxxPlatformService
 */
public final class BOnyxxPlatformService extends BPlatformService {
	/*-
	class OnyxxPlatformService
	{
		properties
		{
		}
	}
	 -*/

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BOnyxxPlatformService.class);

	public Type[] getServiceTypes(){return serviceTypes;}
	
	/**
	 * Lists only this class's own TYPE as the service type it provides.
	 */
	private static Type[] serviceTypes = new Type[]  { TYPE, };

	////////////////////////////////////////////////////////////////
	//Service
	////////////////////////////////////////////////////////////////
	
	public void serviceStarted() throws Exception
	{
		try{
			// The catch is for Throwable, so an UnsatisfiedLinkError is only printed and the
			// heartbeat is still written.
			System.loadLibrary("platOnyxx");
		} catch(Throwable e) {
			System.out.println("Unable load platOnyxx native");
			e.printStackTrace();
		}
		
		// virtual files
		PrintWriter pw = null;
		String heartbeat = "running";
		String remoteFilePath = "/mnt/ocanfs/platform";
		String remoteHeartbeatFileName = "heartbeat";
		try {
			// heartbeat
			File targetFile = new File(remoteFilePath, remoteHeartbeatFileName);
			// FileOutputStream truncates the file, so only the latest word is kept. If the
			// directory is missing, the exception is swallowed and no heartbeat is written.
			pw = new PrintWriter(new FileOutputStream(targetFile));
			pw.print(heartbeat);
		} catch(Exception e) {} finally {
			try {
				if (pw != null) {
					pw.close();
					pw = null;
				}
			} catch (Exception e){}
		}
	}

	public void serviceStopped() throws Exception
	{
	}

    public void started() throws Exception
    {
    }

    /**
	 * Writes "platform" to the heartbeat file when the service stops.
	 */
    public void stopped() throws Exception
    {
    	// virtual files
		PrintWriter pw = null;
		// Replaces "running" so that a reader of the file can see this service is no longer
		// active.
		String heartbeat = "platform";
		String remoteFilePath = "/mnt/ocanfs/platform";
		String remoteHeartbeatFileName = "heartbeat";
		try {
			// heartbeat
			File targetFile = new File(remoteFilePath, remoteHeartbeatFileName);
			pw = new PrintWriter(new FileOutputStream(targetFile));
			pw.print(heartbeat);
		} catch(Exception e) {} finally {
			try {
				if (pw != null) {
					pw.close();
					pw = null;
				}
			} catch (Exception e){}
		}
    }

    ////////////////////////////////////////////////////////////////
	// Steady State
	////////////////////////////////////////////////////////////////

    @Override
    public void atSteadyState() throws Exception  {
    	// virtual files
   		PrintWriter pw = null;
   		String heartbeat = "running";
   		String remoteFilePath = "/mnt/ocanfs/platform";
   		String remoteHeartbeatFileName = "heartbeat";
   		try {
   			// heartbeat
   			File targetFile = new File(remoteFilePath, remoteHeartbeatFileName);
   			pw = new PrintWriter(new FileOutputStream(targetFile));
   			pw.print(heartbeat);
   		} catch(Exception e) {} finally {
   			try {
   				if (pw != null) {
   					pw.close();
   					pw = null;
   				}
   			} catch (Exception e){}
   		}
    	// The heartbeat is written before the superclass steady-state handling runs.
    	super.atSteadyState();
    }
}
