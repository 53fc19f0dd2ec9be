// Stand-in for the host framework's javax.baja.workbench.mgr.MgrState.
package javax.baja.workbench.mgr;

/** What a manager keeps of itself while it is closed and opened again on the same ord. */
public class MgrState {
  protected void saveForOrd(BAbstractManager m) {}

  protected void restoreForOrd(BAbstractManager m) {}
}
