/*
 * Signals that a resource could not be created; both constructors defer to ResourceException,
 * which sets the message shown.
 */
package calnolio.api.rest.exceptions;

import ln.base_data.Data;

/**
 * A resource could not be created.
 */
public class CreateException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public CreateException(Data messageData) {
		super(messageData);
	}

	public CreateException(Throwable cause) {
		super(cause);
	}
}
