/*
 * A Log that discards all output and only remembers the last error, shared through a single lazily
 * created instance.
 */
package com.tridium.niagarad.log;

public class NullLog 
	implements Log
{	
    /**
     * Writes error messages.
     */
    public void error(MessageBundle message) 
    {
    	// Nothing is written; the error is only kept for getLastError.
    	saveError(message);
    }
    /**
     * Writes warning messages.
     */
    public void warning(MessageBundle message) 
    {
    }
    /**
     * Writes trace messages.
     */
    public void trace(MessageBundle message) 
    {
    }
    /**
     * Writes informational messages.
     */
    public void message(MessageBundle message) 
    {
    }

    // quick logging methods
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

	public static NullLog getInstance()
	{
		if (instance == null)
			instance = new NullLog();
		// Every call clears the last error, so an error saved through one holder is lost when
		// anyone calls getInstance again.
		instance.clearError();
		return instance;
	}
	
	public void unload()
	{
		if (instance != null)
		{
			// Existing references keep working; the next getInstance builds a new instance.
			instance = null;
		}
	}
	
	private NullLog()
	{
	}
	
	private static NullLog instance = null;
	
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
    private MessageBundle 			lastError;
}
