package ln.ui_visual;

public class Visual {
}
