package com.tridium.niagarad.log;

/**
 * A destination for daemon messages at four levels: trace, message, warning and error.
 */
public interface Log
{
  /**
   * Each level takes either a MessageBundle, which can be localized, or plain text.
   */
  public void trace(MessageBundle message);
  public void message(MessageBundle message);
  public void warning(MessageBundle message);
  public void error(MessageBundle message);

  public void trace(String message);
  public void message(String message);
  public void warning(String message);
  public void error(String message);

  public MessageBundle getLastError();
  public void clearError();
  public void saveError(MessageBundle message);
}
