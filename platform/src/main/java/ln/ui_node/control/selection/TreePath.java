package ln.ui_node.control.selection;

public class TreePath<T> {
}
