package ln.ui_visual.control.chooser.itemchooser;

public abstract class SimpleItemChooserModel<T> {
}
