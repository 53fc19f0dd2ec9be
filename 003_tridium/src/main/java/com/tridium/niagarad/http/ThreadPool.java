package com.tridium.niagarad.http;

import java.util.ArrayList;
import java.util.Iterator;

/**
 ** Class to keep track of service threads.
 * 
 *
 */
public class ThreadPool
{
	/**
	 * Constructor
	 * @param server WebServer server
	 * @param threadCount the max thread count
	 */
	public ThreadPool(WebServer server, int threadCount)
	{
		this.server = server;
		this.maxSize = threadCount;
		this.threadCount = 0;
		threads = new ArrayList();
	}

	/**
	 * get the server.
	 * @return the server
	 */
	public WebServer getServer()
	{
		return server;
	}

	/**
	 * 	If there is an idle thread available, it will be returned.  If all the 
	 *  threads in the pool are busy and the maximum number of threads has not been created, 
	 *  a new thread will be spawned, its state set to busy, and that  thread will be 
	 *  returned.  If the maximum thread count has been reached and all threads are busy, 
	 *  this method will return null.  
	 * @return the idle service thread 
	 */
	public ServiceThread getThread()
	{
		ServiceThread newThread = null;
		synchronized (listMonitor)
		{
			for (Iterator iter = threads.iterator(); iter.hasNext();)
			{
				ServiceThread thread = (ServiceThread) iter.next();
				if (thread.idle)
				{
					newThread = thread;
					break;
				}
			}

			// A new thread is created only when no idle one was found, so the pool grows one
			// thread at a time up to maxSize and never shrinks except in stopAll.
			if ((newThread == null) && (threadCount < maxSize))
			{
				// The thread joins the pool and counts against maxSize only if start() succeeds,
				// so a failed start leaves no dead entry and frees no slot.
				newThread = new ServiceThread(this);
				if (newThread.start())
				{
					threads.add(newThread);
					threadCount = threadCount + 1;
				}
				else
				{
					newThread = null;
				}
			}

			if (newThread != null)
			{
				// Set to busy
				newThread.idle = false;
			}
			return newThread;
		}
	}

	/**
	 * Return the service thread to the pool making it available for service.
	 * @param t the service thread
	 */
	public void releaseThread(ServiceThread t)
	{
		synchronized (listMonitor)
		{
			// A thread from another pool is ignored, so it can never be marked idle in a list that
			// does not hold it.
			if (t.pool == this)
				t.idle = true;
		}
	}

	/**
	 * stop all service theads.
	 */
	public void stopAll()
	{
		synchronized (listMonitor)
		{
			// Every thread is interrupted before any is stopped, so all can begin unblocking at
			// once instead of one by one.
			for (Iterator iter = threads.iterator(); iter.hasNext();)
			{
				ServiceThread thread = (ServiceThread) iter.next();
				thread.interruptThread();
			}
			for (Iterator iter = threads.iterator(); iter.hasNext();)
			{
				ServiceThread thread = (ServiceThread) iter.next();
				thread.stopThread();
			}
			threads.clear();
			// After this the pool can be refilled from zero by later getThread calls.
			threadCount = 0;
		}
	}

// fields
// /////////////////////////////////////////////////////////////////
	private int threadCount;
	private int maxSize; // max number of threads.
	private ArrayList threads = null;
	private WebServer server;
    private final Object listMonitor = new Object();
	//The timeout for an HTTP request.
	public static final int REQUEST_TIMEOUT = 30;

}
