// Stand-in for the host framework's javax.baja.sys.BStruct.
package javax.baja.sys;

/** A complex with properties only. */
public abstract class BStruct extends BComplex {
}
