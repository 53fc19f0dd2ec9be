// Stand-in for the host framework's javax.baja.sys.Property.
package javax.baja.sys;

/** A property slot with its default value (a BValue or a boxed Java primitive or String). */
public final class Property extends Slot {
  final Object defaultValue;

  Property(String name, int flags, Object defaultValue, BFacets facets) {
    super(name, flags, facets);
    this.defaultValue = defaultValue;
  }
}
