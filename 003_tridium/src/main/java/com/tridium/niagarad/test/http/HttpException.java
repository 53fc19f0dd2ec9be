package com.tridium.niagarad.test.http;

/**
 * Thrown when the daemon answers with a status other than the one expected.
 */
public class HttpException
  extends Exception
{
  public HttpException(int statusCode)
  {
    super("HTTP status " + statusCode);
  }
}
