package ln.ui_visual.control.chooser.nodechooser;

public class NamedNodeChooserVisualModel {
}
