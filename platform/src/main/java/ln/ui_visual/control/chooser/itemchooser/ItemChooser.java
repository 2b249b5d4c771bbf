package ln.ui_visual.control.chooser.itemchooser;

public class ItemChooser {
}
