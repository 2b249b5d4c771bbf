/*
 * Signals that a resource could not be deleted; both constructors defer to ResourceException,
 * which sets the message shown.
 */
package calnolio.api.rest.exceptions;

import ln.base_data.Data;

/**
 * A resource could not be deleted.
 */
public class DeleteException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public DeleteException(Data messageData) {
		super(messageData);
	}

	public DeleteException(Throwable cause) {
		super(cause);
	}
}
