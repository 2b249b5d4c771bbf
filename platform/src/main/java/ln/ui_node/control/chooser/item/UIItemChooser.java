package ln.ui_node.control.chooser.item;

public class UIItemChooser {
}
