// Stand-in for the host framework's station (the root component and its runtime).
package javax.baja.sys;

/**
 * The root of a station. start() starts its services, then the component tree, then brings the tree
 * to steady state; stop() stops the tree, then the services. The ping monitors and poll schedulers
 * of the tree run their threads while it runs.
 */
public class BStation extends BComponent {
  public void start() {
    for (BComponent c : descendants()) {
      if (c instanceof BAbstractService) {
        try { ((BAbstractService)c).serviceStarted(); } catch (Throwable e) { LOG.error("serviceStarted failed: " + c.getSlotPath(), e); }
      }
    }
    startTree();
    steadyTree();
  }

  public void stop() {
    stopTree();
    for (BComponent c : descendants()) {
      if (c instanceof BAbstractService) {
        try { ((BAbstractService)c).serviceStopped(); } catch (Throwable e) { LOG.error("serviceStopped failed: " + c.getSlotPath(), e); }
      }
    }
  }
}
