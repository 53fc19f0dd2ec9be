// Stand-in for the host framework's javax.baja.workbench.mgr.MgrController.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;

/** The manager's commands. */
public abstract class MgrController {
  /** A command of the manager. */
  public interface IMgrCommand {
    String getName();
  }

  static IMgrCommand command(String name) { return () -> name; }

  public final IMgrCommand newCommand = command("new");
  public final IMgrCommand newFolder = command("newFolder");
  public final IMgrCommand allDescendants = command("allDescendants");
  public final IMgrCommand edit = command("edit");
  public final IMgrCommand learnMode = command("learnMode");
  public final IMgrCommand discover = command("discover");
  public final IMgrCommand add = command("add");
  public final IMgrCommand match = command("match");

  private final BAbstractManager manager;

  public MgrController(BAbstractManager manager) { this.manager = manager; }

  public IMgrCommand[] makeCommands() {
    return new IMgrCommand[] { newCommand, newFolder, allDescendants, edit, learnMode, discover, add, match };
  }

  public IMgrCommand[] getDropDownCommands(IMgrCommand command) { return null; }

  /** The discover command (the learn table is not drawn here). */
  public CommandArtifact doDiscover(Context cx) throws Exception { return null; }

  /**
   * The add command: makes a component of that type for a discovered object, fills it through the
   * learn table's toRow and adds it under the current value with the row's name (made unique).
   */
  public BComponent doAdd(Object discovered, MgrTypeInfo type, Context cx) {
    BComponent c = manager.getModel().newInstance(type);
    MgrEditRow row = new MgrEditRow(c);
    manager.getLearn().toRow(discovered, row);
    row.commit();
    BComponent parent = (BComponent)manager.getCurrentValue();
    String base = row.getDefaultName() != null ? row.getDefaultName() : c.getType().getTypeName();
    String name = base;
    for (int i = 1; parent.getSlot(name) != null; i++) name = base + i;
    parent.add(name, c, 0);
    return c;
  }
}
