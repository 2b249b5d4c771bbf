package ln.base_util;

public class TextFileUtil {
}
