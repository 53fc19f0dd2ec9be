/*
 * Loads the "nre" native library once, when the class is initialized, and records whether that
 * worked in nativesLoaded. The static wrappers for host id, ticks and file locking call their
 * natives only when that flag is set. Each wrapper catches any Throwable, prints an error and
 * returns a fallback: a null host id, currentTimeMillis ticks, or -1 for lock and unlock.
 */
package com.tridium.common.util;

import java.io.File;

public class PlatformUtil
{
	// Force all native libraries needed to load before we reference them
	static
	{
		// Catching Throwable keeps class initialization from failing when the library is missing,
		// so every wrapper below still answers through its fallback.
		try
		{
	 		System.loadLibrary("nre");
			nativesLoaded = true;
		}
 		catch (Throwable t)
 		{
 			System.out.println("ERROR: Cannot load nre native library");
 			System.out.println("  " + t);
			nativesLoaded = false;
 		}
	}

	public static String getHostId()
	{
		String hostId = null;
		try
		{
			if (nativesLoaded)
			{
				hostId = getHostId0();
			}
		}
		catch (Throwable t)
		{
			System.out.println("ERROR: PlatformUtil.getHostId(): " + t);
			hostId = null;
		}
		return hostId;
	}
	
	private final static native String getHostId0();
	
	public static long ticks()
	{
		long ticks = 0;
		try
		{
			if (nativesLoaded)
			{
				ticks = ticks0();
			}
			else
			{
				// Without natives the tick value is wall-clock milliseconds, the same fallback
				// used when ticks0 throws.
				ticks = System.currentTimeMillis();
			}
		}
		catch (Throwable t)
		{
			System.out.println("ERROR: PlatformUtil.ticks(): " + t);
			ticks = System.currentTimeMillis();
		}
		return ticks;
	}

	private final static native long ticks0();

	public static int lockFile(File file)
	{
		return lockFile(file.getAbsolutePath());
	}

	public static int lockFile(String fileName)
	{
		int lock = -1;
		try
		{
			if (nativesLoaded)
			{
				lock = lockFile0(fileName);
			}
			else
			{
				System.out.println("WARNING: no native file lock mechanism present");
				// A missing native lock is reported as lock 1, not the failure value -1, so
				// callers carry on without a real lock.
				lock = 1;
			}
		}
		catch (Throwable t)
		{
			System.out.println("ERROR: PlatformUtil.lockFile(): " + t);
			lock = -1;
		}
		return lock;
	}

	public static int unlockFile(File file, int lock)
	{
		return unlockFile(file.getAbsolutePath(), lock);
	}

	public static int unlockFile(String fileName, int lock)
	{
		int unlock = -1;
		try
		{
			if (nativesLoaded)
			{
				unlock = unlockFile0(fileName, lock);
			}
			else
			{
				// Unlocking likewise reports 0 when there is no native mechanism.
				unlock = 0;
			}
		}
		catch (Throwable t)
		{
			System.out.println("ERROR: PlatformUtil.unlockFile(): " + t);
			unlock = -1;
		}
		return unlock;
	}

	private final static native int lockFile0(String fileName);
	private final static native int unlockFile0(String fileName, int lockHandle);

	/**
	 * The time (in milliseconds) when this class was initialized.
	 */
	public static final long bootTime = System.currentTimeMillis();

	// no initializer: it would run after the static block and reset the flag
	public static boolean nativesLoaded;
}
