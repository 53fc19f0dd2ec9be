/*
 * Formats log calls into text lines and writes them into the OutputBuffer it extends. A line holds
 * a level tag, a timestamp, the thread id and the message. For example, error("disk full") on
 * thread 12 writes "ERROR   [HH:mm:ss dd-MMM-yyyy] [tid = 12] disk full" followed by a newline.
 * Calls whose level is below filterLevel are dropped, and null messages are ignored.
 */
package com.tridium.niagarad.log;

import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.io.OutputBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogBuffer extends OutputBuffer implements Log {
	public LogBuffer(int capacity) {
		super(capacity);
	}
	
	public LogBuffer(int capacity, FilteredLog flog) {
		super(capacity, flog);
	}
	
	public void message(MessageBundle message) {
		if (message != null)
			log(1, message.nonLocalizedMessage);
	}
	
	public void warning(MessageBundle message) {
		if (message != null) 
			log(2, message.nonLocalizedMessage);
	}
	
	public void trace(MessageBundle message) {
		if (message != null)
			log(0, message.nonLocalizedMessage);
	}
	
	public void error(MessageBundle message) {
		// The error is recorded even when filterLevel is above 3 and log writes nothing.
		if (message != null) {
			log(3, message.nonLocalizedMessage);
			saveError(message);
		}
	}
	
	public void error(String message) {
		error(new MessageBundle(message));
	}
	
	public void message(String message) {
		message(new MessageBundle(message));
	}
	
	public void warning(String message) {
		warning(new MessageBundle(message));
	}
	
	public void trace(String message) {
		trace(new MessageBundle(message));
	}
	
	public void enableSystemLogging() {
		NiagaraDaemon.getPlatformProvider().enableSystemLogging();
	}
	
	public void setFilterLevel(int filterLevel) {
		this.filterLevel = filterLevel;
	}
	
	private void systemLog(int level, String message) {
		// Never reached with system logging on, since nothing here sets
		// systemLoggingEnabled to true.
		if (level >= filterLevel && systemLoggingEnabled) 
			NiagaraDaemon.getPlatformProvider().log(level, message);
	}
	
	private void log(int level, String message) {
		// The default filterLevel of 1 drops trace (0); setting it to 0 lets every level through.
		if (level < filterLevel)
			return;

		StringBuffer sb = new StringBuffer();
		byte[] b;
		String tmp;
	    
	    switch (level) {
	    	case 0: 	sb.append("TRACE   ");
	    					break;
	    	case 1: 	sb.append("MESSAGE ");
	    					break;
	    	case 2: 	sb.append("WARNING ");
	    					break;
	    	case 3: 	sb.append("ERROR   ");
	    					break;
	    }
	    // SimpleDateFormat is not thread-safe, so the shared formatter is used under its own lock.
	    synchronized(niagarad_format){ 
	    	sb.append("[").append(niagarad_format.format(new Date())).append("] ");
	    }
	    
	   	// The tag, the thread id and the message are written under one lock, so lines from
	   	// concurrent threads do not interleave.
	   	synchronized(outputMonitor) {
	   		tmp = sb.toString();
	   		// getBytes uses the platform default charset.
	   		b = tmp.getBytes();
	   		writeBuffer(b, b.length);
	   		
	   		tmp = "[tid = " + String.valueOf(Thread.currentThread().getId()) + "] ";
	   		b = tmp.getBytes();
	   		writeBuffer(b, b.length);
	   		
	   		b = message.getBytes();
	   		writeBuffer(b, b.length);
	   		// A newline is added for an empty message or one that does not already end in '\n', so
	   		// "ok" becomes "ok\n" while "ok\n" is written as it is.
	   		if (message.length() == 0 || message.charAt(message.length()-1) != '\n') {
	   			b = new byte[1];
	   			b[0] = 0x0a;
	   			writeBuffer(b, b.length);
	   		}
	   		if (systemLoggingEnabled)
	   			systemLog(level, message);
	   	}
	}
	
	private static final SimpleDateFormat station_format = new SimpleDateFormat("HH:mm:ss dd-MMM-yy zzz");
	private static final SimpleDateFormat niagarad_format = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
	private int  filterLevel = 1;
	private boolean systemLoggingEnabled = false;
	private MessageBundle 			lastError;
	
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
}
