package ln.imdb;

/**
 * Wraps what the code of a database access threw; the access was rolled back.
 */
public class DatabaseAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseAccessException(Throwable target) {
		super(target);
	}

	public Throwable getTargetException() {
		return getCause();
	}
}
