package com.tridium.niagarad.test;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Base of the daemon tests. The runners call setup() and then each method list() returns; a
 * failing verify throws, so the runner counts that method failed.
 */
public abstract class NiagaraDaemonTest
{
    /**
     * Returns the public no-argument methods whose name starts with "test".
     */
    public Method[] list()
    {
        ArrayList list = new ArrayList();
        Method[] methods = getClass().getMethods();
        for(int i=0; i<methods.length; i++)
        {
            if( methods[i].getName().startsWith("test") && methods[i].getParameterCount() == 0 )
                list.add(methods[i]);
        }
        return (Method[])list.toArray(new Method[0]);
    }

    public void setup() throws Exception
    {
    }

    public void cleanup() throws Exception
    {
    }

    public void verify(boolean condition)
    {
        verify(condition, "verify failed");
    }

    /**
     * Counts the check; a false condition throws with the message.
     */
    public void verify(boolean condition, String msg)
    {
        verifyCount++;
        if( !condition )
            throw new NiagaraDaemonTestException(msg);
    }

    public int verifyCount;
}
