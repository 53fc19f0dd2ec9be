package com.tridium.niagarad.license;

import com.tridium.niagarad.log.Log;

import java.io.File;

/**
 * The licences of this host: the "*.license" files in <baja.home>/security/licenses.
 * A licence counts only when its signature verifies against the vendor's public key.  No vendor
 * key ships with the daemon, so no licence verifies: each one found is logged as not accepted, and
 * every licensed feature is absent.
 */
public class LicenseManager
{
  /**
   * Returns the manager, reading the licences on first call and logging to log.
   */
  public static synchronized LicenseManager getInstance(Log log)
  {
    // Built under the class lock, so the licence directory is read once per process until reload.
    if (instance == null)
      instance = new LicenseManager(log);
    return instance;
  }

  /**
   * Reads the licences again, logging to log; getInstance then returns the new manager.
   */
  public static synchronized LicenseManager reload(Log log)
  {
    // Callers that kept the old manager keep using it; only later getInstance calls see the new
    // one.
    instance = new LicenseManager(log);
    return instance;
  }

  private LicenseManager(Log log)
  {
    File dir = new File(System.getProperty("baja.home"), "security" + File.separator + "licenses");
    // listFiles gives null for a missing or unreadable directory, and the loop treats that as no
    // licences.
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      // The suffix match is case-sensitive, so "a.LICENSE" is not logged.
      if (files[i].getName().endsWith(".license"))
        log.warning("license: " + files[i].getName() + " not accepted: no vendor key to verify its signature");
    }
  }

  /**
   * Returns the vendor's feature from a verified licence, or null: none verifies, so always null.
   */
  public Feature getFeature(String vendor, String name)
  {
    return null;
  }

  /**
   * Returns the feature when it is licensed and passes its check, else null.
   */
  public Feature checkFeature(String vendor, String name)
  {
    Feature f = getFeature(vendor, name);
    // check() keeps an unverified feature from counting even when getFeature finds one.
    return (f != null && f.check()) ? f : null;
  }

  private static LicenseManager instance;
}
