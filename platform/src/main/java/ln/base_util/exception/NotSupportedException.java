package ln.base_util.exception;

/**
 * The platform or environment does not support the requested operation.
 */
public class NotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotSupportedException(String message) {
		super(message);
	}

	public NotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
