package ln.base_io_old.util;

public class FileExecutionException {
}
