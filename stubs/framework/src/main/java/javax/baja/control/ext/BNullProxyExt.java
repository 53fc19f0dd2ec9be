// Stand-in for the host framework's javax.baja.control.ext.BNullProxyExt.
package javax.baja.control.ext;

/** The proxy of a point that is linked to nothing. */
public class BNullProxyExt extends BAbstractProxyExt {
}
