// Stand-in for the host framework's javax.baja.workbench.mgr.BAbstractManager.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/** A manager view, opened by load(value) on a component: its model, controller and learn table. */
public abstract class BAbstractManager extends BObject {
  private BObject value;
  private MgrModel model;
  private MgrController controller;
  private MgrLearn learn;
  private final List<BComponent> registered = new ArrayList<>();

  /** Opens the view on a value: makes the model, controller and learn table, then init(). */
  public void load(BObject value) {
    this.value = value;
    model = makeModel();
    controller = makeController();
    learn = makeLearn();
    init();
  }

  protected void init() {}

  protected abstract MgrModel makeModel();

  protected abstract MgrController makeController();

  protected MgrLearn makeLearn() { return null; }

  public BObject getCurrentValue() { return value; }

  /** Components whose events the view follows besides its current value. */
  public void registerForComponentEvents(BComponent c) { registered.add(c); }

  public MgrModel getModel() { return model; }

  public MgrController getController() { return controller; }

  public MgrLearn getLearn() { return learn; }
}
