package ln.base_encode;

/**
 * A text could not be decoded into a value.
 */
public class DecodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecodingException(String message) {
		super(message);
	}

	public DecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
