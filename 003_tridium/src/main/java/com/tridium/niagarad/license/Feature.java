package com.tridium.niagarad.license;

import java.util.Properties;

/**
 * A feature granted by a licence, with its attributes.  check() is true only for a
 * feature of a licence whose signature verified.
 */
public class Feature
{
  Feature(Properties attrs, boolean verified)
  {
    this.attrs = attrs;
    this.verified = verified;
  }

  public boolean check()
  {
    return verified;
  }

  public String get(String attr, String def)
  {
    return attrs.getProperty(attr, def);
  }

  /**
   * Returns the attribute as an int, or def when it is missing or no number.
   */
  public int geti(String attr, int def)
  {
    try
    {
      // The default goes in as text so that a missing attribute parses back to def; a value such
      // as "" or "12x" throws and also gives def.
      return Integer.parseInt(attrs.getProperty(attr, String.valueOf(def)));
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  private Properties attrs;
  private boolean verified;
}
