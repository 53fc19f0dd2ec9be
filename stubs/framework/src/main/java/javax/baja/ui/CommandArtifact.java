// Stand-in for the host framework's javax.baja.ui.CommandArtifact.
package javax.baja.ui;

/** What a command leaves behind (for undo). */
public interface CommandArtifact {
}
