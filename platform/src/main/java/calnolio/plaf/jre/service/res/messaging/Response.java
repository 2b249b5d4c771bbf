package calnolio.plaf.jre.service.res.messaging;

import calnolio.api.rest.exceptions.ResourceException;

/**
 * A message written to a {@link ResponseWriter}.
 */
public interface Response {

	/** Writes the rows that are still pending. */
	void fillRowData() throws ResourceException;

	/** Writes one row of a response that is written row by row. */
	default void write() throws ResourceException {
		fillRowData();
	}
}
