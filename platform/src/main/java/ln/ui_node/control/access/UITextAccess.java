package ln.ui_node.control.access;

public class UITextAccess<T> {
}
