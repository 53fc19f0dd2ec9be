// Stand-in for the host framework's javax.baja.control.BControlPoint.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * A point: its out comes from its proxy extension (or, for a writable, from the value set on it),
 * then passes through its other point extensions.
 */
public abstract class BControlPoint extends BComponent {
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);

  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  public BStatusValue getOutStatusValue() { return (BStatusValue)get("out"); }

  /** The value out starts from before the extensions act: the proxy's value. */
  protected BStatusValue getInputValue() { return getProxyExt().getProxyValue(); }

  /** Computes out from the input value and the point extensions. */
  public void execute() {
    BStatusValue in = getInputValue();
    if (in == null) return;
    BStatusValue v = (BStatusValue)in.newCopy();
    for (BComponent c : getChildComponents()) {
      if (c instanceof BPointExtension && !(c instanceof BAbstractProxyExt)) ((BPointExtension)c).onExecute(v, null);
    }
    set(getProperty("out"), v, null);
  }

  public String toString(Context cx) { return String.valueOf(getOutStatusValue()); }
}
