// Stand-in for the host framework's javax.baja.sys.Slot.
package javax.baja.sys;

/** A named slot of a complex; static slots get their field's name in Sys.loadType. */
public abstract class Slot {
  String name;
  final int flags;
  final BFacets facets;

  Slot(String name, int flags, BFacets facets) {
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getName() { return name; }

  public String toString() { return name; }
}
