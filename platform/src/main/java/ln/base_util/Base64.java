package ln.base_util;

public class Base64 {
}
