// Stand-in for the host framework's javax.baja.sys.Action.
package javax.baja.sys;

/** An action slot; invoking it reaches the component's do<Name> method. */
public final class Action extends Slot {
  final BValue defaultArg;

  Action(String name, int flags, BValue defaultArg, BFacets facets) {
    super(name, flags, facets);
    this.defaultArg = defaultArg;
  }
}
