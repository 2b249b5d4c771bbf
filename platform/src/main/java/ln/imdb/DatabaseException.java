package ln.imdb;

import ln.base_data.Data;

/**
 * A failure of the database itself (as opposed to a failure of the code run in an access).
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseException(Data message, Throwable cause) {
		super(String.valueOf(message), cause);
	}
}
