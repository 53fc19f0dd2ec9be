package com.tridium.niagarad.log;

/**
 * Receives the errors met while serving one request, so they can be reported to the user.
 */
public interface ErrorHandler
{
  public void error(MessageBundle message);
}
