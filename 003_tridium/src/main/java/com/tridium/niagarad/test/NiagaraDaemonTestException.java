/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers can throw it without declaring it.
 */
package com.tridium.niagarad.test;

/*
 * Thrown when there's a test infrastructure problem
 */
public class NiagaraDaemonTestException
    extends RuntimeException
{
    public NiagaraDaemonTestException()
    {
        super();
    }
    
    public NiagaraDaemonTestException(String msg)
    {
        super(msg);
    }
    
    public NiagaraDaemonTestException(String msg, Throwable prev)
    {
        super(msg, prev);
    }
    
    public NiagaraDaemonTestException(Throwable prev)
    {
        super(prev);
    }
}
