package ln.ui_node;

public interface Activatable {
}
