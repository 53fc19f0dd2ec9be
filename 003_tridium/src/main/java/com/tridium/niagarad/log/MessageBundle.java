package com.tridium.niagarad.log;

import com.tridium.niagarad.xml.XWriter;

/**
 * A message that can be localized from a lexicon (module, key, one argument), with the plain
 * text used where no lexicon is at hand.
 */
public class MessageBundle
{
  public MessageBundle(String message)
  {
    // With no key, appendXML writes the text alone and no lexicon attributes.
    this(null, null, null, message);
  }

  public MessageBundle(MessageBundle message)
  {
    // Copies every field, so the copy writes the same XML as the source.
    this(message.lexiconModule, message.key, message.arg, message.nonLocalizedMessage);
  }

  public MessageBundle(String lexiconModule, String key, String arg, String nonLocalizedMessage)
  {
    this.lexiconModule = lexiconModule;
    this.key = key;
    this.arg = arg;
    this.nonLocalizedMessage = nonLocalizedMessage;
  }

  /**
   * Writes the message as a message element: the lexicon attributes when known, the plain text
   * as content.
   */
  public void appendXML(XWriter xw)
  {
    xw.w("<message");
    // Lexicon attributes depend on key alone, and arg is written only together with a key.
    if (key != null)
    {
      xw.w(" lexicon=\"").w(XWriter.safe(lexiconModule)).w("\"");
      xw.w(" key=\"").w(XWriter.safe(key)).w("\"");
      if (arg != null)
        xw.w(" arg=\"").w(XWriter.safe(arg)).w("\"");
    }
    xw.w(">").w(XWriter.safe(nonLocalizedMessage)).w("</message>");
  }

  private String lexiconModule;
  private String key;
  private String arg;
  public String nonLocalizedMessage;
}
