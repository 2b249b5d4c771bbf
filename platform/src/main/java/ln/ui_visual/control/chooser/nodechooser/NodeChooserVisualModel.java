package ln.ui_visual.control.chooser.nodechooser;

public interface NodeChooserVisualModel<T> {
}
