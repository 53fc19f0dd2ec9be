// Stand-in for the host framework's javax.baja.sys.BInterface.
package javax.baja.sys;

/** Marker of the framework's typed interfaces. */
public interface BInterface {
}
