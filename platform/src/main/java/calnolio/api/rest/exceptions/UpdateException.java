/*
 * Signals that a resource could not be updated; both constructors defer to ResourceException,
 * which sets the message shown.
 */
package calnolio.api.rest.exceptions;

import ln.base_data.Data;

/**
 * A resource could not be updated.
 */
public class UpdateException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public UpdateException(Data messageData) {
		super(messageData);
	}

	public UpdateException(Throwable cause) {
		super(cause);
	}
}
