package ln.ui_data;

public class RoundingMethods {
}
