package com.tridium.niagarad.xml;

/**
 * Thrown when an XML element lacks an attribute asked for, or its value is not of the type asked
 * for.
 */
public class XException
  extends RuntimeException
{
  /**
   * Unchecked, so the getters can throw it without callers declaring it.
   */
  public XException(String msg)
  {
    super(msg);
  }
}
