package ln.ui_visual.control.chooser.nodechooser;

public abstract class NodeChooser<T> {
}
