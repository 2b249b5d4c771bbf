package ln.ui_data.font;

public class FontSize {
}
