// Stand-in for the host framework's javax.baja.sys.BAbstractService.
package javax.baja.sys;

/** A service: told by the station when services start and stop. */
public abstract class BAbstractService extends BComponent {
  public abstract Type[] getServiceTypes();

  public void serviceStarted() throws Exception {}

  public void serviceStopped() throws Exception {}
}
