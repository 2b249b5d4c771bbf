/*
 * Generic class with no members; NodeChooserModel's cell function yields instances of it.
 */
package ln.ui_node.control.chooser.node;

public class NodeChooserGridCellContentSupplier<T> {
}
