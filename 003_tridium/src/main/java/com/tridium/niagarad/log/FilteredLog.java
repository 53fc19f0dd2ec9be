/*
 * Wraps another Log and forwards a call only when its severity reaches the filter level, where
 * trace is 0, message 1, warning 2 and error 3. A call passes when the level is not above its
 * severity. Errors that pass are also kept here as the last error.
 */
package com.tridium.niagarad.log;

public class FilteredLog implements Log
{
	public FilteredLog(Log log)
	{
		this.log = log;
		// Level 1 passes message, warning and error, and drops trace.
		level = 1; // default
	}
	
	public FilteredLog(Log log, int level)
	{
		this.log = log;
		this.level = level;
	}

	public void trace(MessageBundle message)	
	{
		if (level > 0) return;
		log.trace(message);
	}

	public void message(MessageBundle message)	
	{
		if (level > 1) return;
		log.message(message);
	}

	public void warning(MessageBundle message)	
	{
		if (level > 2) return;
		log.warning(message);
	}

	public void error(MessageBundle message)	
	{
		// At level 4 or more even errors are dropped, and lastError is then left unchanged.
		if (level > 3) return;
		log.error(message);
		saveError(message);
	}
	
	public void error(String message)
	{
		error(new MessageBundle(message));
	}
	
	public void message(String message)
	{
		message(new MessageBundle(message));
	}
	
	public void warning(String message)
	{
		warning(new MessageBundle(message));
	}
	
	public void trace(String message)		
	{
		trace(new MessageBundle(message));
	}
	
	public void setFilterLevel(int level)
	{
		this.level = level;
	}
	
	public int getFilterLevel()
	{
		return level;
	}
	
	public Log getLog()
	{
		return log;
	}
	
	public MessageBundle getLastError()
	{
		return lastError;
	}
	
	public void clearError()
	{
		lastError = null;
	}
	
	public void saveError(MessageBundle message)
	{
		lastError = new MessageBundle(message);
	}
	
	// private
	private int						level;
	private Log						log;
	private MessageBundle 			lastError;
}
