package ln.ui_node;

public class UIImageView {
}
