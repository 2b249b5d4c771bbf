package ln.base_util.exception;

public class NotSupportedException {
}
