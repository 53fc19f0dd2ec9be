/*
 * Fans each log call out to every Log in the array, in array order, passing the same MessageBundle
 * to each. Errors are also kept as this object's own last error, apart from whatever each target
 * records.
 */
package com.tridium.niagarad.log;

public class MulticastLog implements Log
{
	public MulticastLog(Log[] logs)
	{
		// The array reference is kept as given, so later changes to its elements change where
		// messages go.
		this.logs = logs;
	}
    /**
     * Writes error messages.
     */
    public void error(MessageBundle message) 
    {
    	for (int i = 0; i < logs.length; i++)
    		logs[i].error(message);
    	// The error is recorded after all targets are called, and even when the array is empty.
    	saveError(message);
    }
    /**
     * Writes warning messages.
     */
    public void warning(MessageBundle message) 
    {
    	for (int i = 0; i < logs.length; i++)
    		logs[i].warning(message);
    }
    /**
     * Writes trace messages.
     */
    public void trace(MessageBundle message) 
    {
    	for (int i = 0; i < logs.length; i++)
    		logs[i].trace(message);
    }
    /**
     * Writes informational messages.
     */
    public void message(MessageBundle message) 
    {
    	for (int i = 0; i < logs.length; i++)
    		logs[i].message(message);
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
    private Log[] 					logs;
    private MessageBundle 			lastError;
}
