package ln.ui_node.control.chooser.node.tabbed;

public class UITabbedNodeChooser<T> {
}
