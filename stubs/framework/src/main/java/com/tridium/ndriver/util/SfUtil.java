// Stand-in for the host framework's com.tridium.ndriver.util.SfUtil.
package com.tridium.ndriver.util;

import javax.baja.sys.BFacets;

/** Slot facet helpers of the ndriver toolkit. */
public final class SfUtil {
  private SfUtil() {}

  /** Facets telling the manager views to include the slot ("ed": editable, "ed.ro": read only). */
  public static BFacets incl(String how) { return BFacets.make("mgrIncl", how); }
}
