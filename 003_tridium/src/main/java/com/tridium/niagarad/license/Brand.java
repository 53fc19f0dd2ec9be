package com.tridium.niagarad.license;

import com.tridium.niagarad.log.Log;

/**
 * The brand check of connecting tools and stations.
 */
public class Brand
{
  /**
   * True when the brand may connect: the licensed "brand" feature names it in brand.id, or
   * allows every brand with "*".  Without that feature no brand may.
   */
  public static boolean checkWbIn(String brand, Log log)
  {
    // checkFeature gives null unless the feature is both licensed and verified, so an absent
    // licence always ends in the error.
    Feature f = LicenseManager.getInstance(log).checkFeature("Tridium", "brand");
    String id = (f == null) ? null : f.get("brand.id", null);
    // Only an exact "*" allows every brand; other names match ignoring case, and a null brand
    // matches only "*".
    if (id != null && (id.equals("*") || id.equalsIgnoreCase(brand)))
      return true;
    log.error("brand: " + brand + " not licensed on this host");
    return false;
  }
}
