package calnolio.plaf.jre.service.res.messaging;

import calnolio.api.rest.exceptions.ResourceException;

/**
 * A message read from a {@link RequestReader}.
 */
public interface Request {

	/** Moves to the next row of a request of several rows; false if there is none. */
	default boolean next() throws ResourceException {
		return false;
	}

	/**
	 * Whether the request came without content. Requests that don't tell count as having
	 * content, so their fields are read.
	 */
	default boolean isReaderContentEmpty() {
		return false;
	}
}
