package ln.base_io_old.util;

/**
 * A file or address could not be opened with the program the system assigns to it.
 */
public class FileExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
