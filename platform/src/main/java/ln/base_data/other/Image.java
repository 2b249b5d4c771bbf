package ln.base_data.other;

public class Image {
}
