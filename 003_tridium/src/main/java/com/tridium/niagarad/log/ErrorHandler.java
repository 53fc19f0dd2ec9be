package com.tridium.niagarad.log;

/**
 * Where a request's errors are reported to its user.  The servlets and domains that take one
 * report nothing through it, so it has no members.
 */
public interface ErrorHandler
{
}
