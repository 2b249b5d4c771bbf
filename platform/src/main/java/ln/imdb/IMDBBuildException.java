package ln.imdb;

/**
 * A module database could not be built.
 */
public class IMDBBuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public IMDBBuildException(String message) {
		super(message);
	}

	public IMDBBuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
