package ln.ui_node.control.chooser.node;

public interface NodeChooserModel<T> {
}
