/*
 * Base for key byte sources; the public getter forwards to the subclass's protected
 * getKeyMaterial0.
 */
package com.tridium.niagarad.nre.security;

public abstract class KeyMaterial 
{
    public KeyMaterial()
    {
        // do nothing
    }
    
    public byte[] getKeyMaterial()
        throws Exception
    {
        return getKeyMaterial0();
    }
    
    protected abstract byte[] getKeyMaterial0()
        throws Exception;
    
}
