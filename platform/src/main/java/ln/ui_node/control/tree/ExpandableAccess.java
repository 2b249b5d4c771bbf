package ln.ui_node.control.tree;

public class ExpandableAccess<T> {
}
