package calnolio.service.connection;

/**
 * A REST call to the connected service could not be made or was answered with an error.
 */
public class RestAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RestAccessException(String message) {
		super(message);
	}
}
