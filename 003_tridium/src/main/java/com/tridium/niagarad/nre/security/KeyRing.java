package com.tridium.niagarad.nre.security;

/**
 * A store of keys and certificates.
 */
public abstract class KeyRing 
{
}
