package ln.ui_visual.control.access;

public class VisualGraphicAccess<T> {
}
