package ln.ui_node.control.access;

public class ChildrenAccess<T> {
}
