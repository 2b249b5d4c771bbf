package ln.imdb;

/**
 * The database could not be locked for an access in time.
 */
public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
