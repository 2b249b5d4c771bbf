package ln.ui_x.frame;

public class XFrame {
}
