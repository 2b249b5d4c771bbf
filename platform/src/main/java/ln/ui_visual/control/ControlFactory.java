package ln.ui_visual.control;

public class ControlFactory {
}
