package ln.ui_visual.control.chooser;

public class ChooserBase {
}
