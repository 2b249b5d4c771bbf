package ln.ui_node.control.selection;

public interface ValidationAccess<T> {
}
