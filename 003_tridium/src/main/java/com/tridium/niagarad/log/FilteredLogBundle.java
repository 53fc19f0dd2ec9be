/*
 * Keeps one FilteredLog per key, all wrapping the same Log, and stores their levels in a
 * properties file as key=level. The constructor loads the file, creating an empty one if it is
 * absent, and init builds a filter for each stored key. get finds or appends filters in a singly
 * linked list guarded by logMonitor. A forced level overrides every filter and blocks save.
 */
package com.tridium.niagarad.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class FilteredLogBundle
{
	public FilteredLogBundle(String path, Log log)
	{
		filterHead = null;
		this.log = log;
		this.path = path;
		props = new Properties();
		
		File input = new File(path);
		FileInputStream fis = null;
		
		try {
			// On any I/O failure the stack trace is printed and the bundle goes on with whatever
			// properties were loaded, possibly none.
			if (!input.exists()) input.createNewFile();
			fis = new FileInputStream(input);
			props.load(fis);
		}
		catch (FileNotFoundException e) {
			//FIXME: log the error
			e.printStackTrace();
		}
		catch (IOException e) {
			//FIXME: log the error
			e.printStackTrace();
		}
		finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {/*ignore*/}
		}
		
		// -1 means no level is forced.
		force = -1;
		saveTime = 0;
		init();
	}
	
	public void forceLevel(int level)
	{
		FilteredLogIterator iter = new FilteredLogIterator();
		
		// Negative levels are ignored, so once a level is forced it can be changed but not
		// cleared.
		if (level < 0) return;
		
		synchronized(logMonitor) {
			force = level;
			getIterator(iter);
			while (iter.hasNext())
			{
				FilteredLogRec rec = iter.getNext();
				FilteredLog log = rec.getFilter();
				log.setFilterLevel(force);
			}
		}
	}
	
	public int getForceLevel()
	{
		return force;
	}
	
	public FilteredLog get(String key)
	{
		FilteredLogRec 	cur = null, prev = null, newFilter = null;
		
		synchronized (logMonitor)
		{
			cur = filterHead;
			prev = null;
			
			while (cur != null)
			{
				// Keys match ignoring case, so get("Net") and get("net") return the same filter.
				if (key.equalsIgnoreCase(cur.key))
				{
					return cur.filter;
				}
				prev = cur;
				cur = cur.next;
			}
			
			// New filters take the forced level if one is set, else the FilteredLog default of 1.
			if (force >= 0)
				newFilter = new FilteredLogRec(key, new FilteredLog(log, force));
			else
				newFilter = new FilteredLogRec(key, new FilteredLog(log));
			
			// On an empty list the new record becomes the head; otherwise it goes at the tail,
			// which keeps creation order.
			if (prev != null)
			{
				prev.next = newFilter;
			}
			else
			{
				filterHead = newFilter;
			}
		}
		
		return newFilter.filter;
	}

	public boolean save()
	{
		return save(null);
	}
	
	public boolean save(String fPath)
	{	
		FilteredLogIterator iter = new FilteredLogIterator();
		String path;
		
		if (fPath != null)
			path = fPath;
		else
			path = this.path;
		
		synchronized (logMonitor)
		{
			FilteredLogRec 	filterRec = null;
			int level;
			
			// While a level is forced nothing is written, so the file keeps the last unforced
			// values.
			if (force >= 0)
				return false;
			
			getIterator(iter);
			while (iter.hasNext())
			{
				filterRec = iter.getNext();
				level = filterRec.getFilter().getFilterLevel();
				props.setProperty(filterRec.getKey(), String.valueOf(level));
			}
	
			File                        out = new File(path);
			FileOutputStream             fos = null;
			
			try {
				fos = new FileOutputStream(out);
				props.store(fos, "Do not modify the contents of this file");
				// saveTime only advances when the store succeeds; failures return false and leave
				// it as it was.
				saveTime = System.currentTimeMillis();
			}
			catch (FileNotFoundException e) {
				//FIXME: log the error
				return false;
			}
			catch (IOException e) {
				//FIXME: log the error
				return false;
			}
			finally {
				try {
					if (fos != null) fos.close();
				}
				catch (IOException e) {/*ignore*/}
			}
			return true;
		}
	}
	
	public long getSaveTime()
	{
		return saveTime;
	}
	
	public void getIterator(FilteredLogIterator iter)
	{
		iter.setFilteredLogBundle(this);
	}
	
	private void init()
	{
		String 		key = null, value =  null;
		Iterator 	iter = props.keySet().iterator();
		
		synchronized (logMonitor)
		{
			// init holds logMonitor and get takes it again, which Java monitors allow. A value
			// that is not an integer makes Integer.valueOf throw NumberFormatException out of the
			// constructor.
			while (iter.hasNext())
			{
				key = (String)iter.next();
				value = props.getProperty(key);
				get(key).setFilterLevel(Integer.valueOf(value).intValue());
			}
		}
	}
	
	public static class FilteredLogRec
	{
		public FilteredLogRec(String key, FilteredLog filter)
		{
			this.key = key;
			this.filter = filter;
			next = null;
		}
		
		public String getKey()
		{
			return key;
		}
		
		public FilteredLog getFilter()
		{
			return filter;
		}
		
		private String key = null;
		private FilteredLog filter = null;
		private FilteredLogRec next = null;
	}
	
	public static class FilteredLogIterator
	{
		public boolean hasNext()
		{
			return (current != null);
		}
		
		public FilteredLogRec getNext()
		{
			FilteredLogRec rec = null;
			
			// Each step advances under the bundle's lock. Call it only after hasNext returns true,
			// because current is dereferenced.
			synchronized(bundle.logMonitor)
			{
				rec = current;
				current = current.next;
			}
			
			return rec;
		}
		
		private void setFilteredLogBundle(FilteredLogBundle bundle)
		{
			this.bundle = bundle;
			synchronized (bundle.logMonitor)
			{
				// The walk starts from the head as it is now; calling getIterator again restarts
				// it.
				current = bundle.filterHead;
			}
		}
		
		private FilteredLogRec current = null;
		private FilteredLogBundle bundle = null;
	}
	
	// private data
	private Log log;
	private FilteredLogRec filterHead;
	private Properties props;
	private final Object logMonitor = new Object();
	private int force;
	private long saveTime;
	private String path;
}
