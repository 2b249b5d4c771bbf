package calnolio.plaf.jre.service.res.messaging;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;

/**
 * A message written to a {@link ResponseWriter}.
 */
public interface Response {

	/** The column holding the URI path of the element a row describes. */
	DataField<URIPath> URI_COLUMN = DataField.valueOf("uri", URIPath.TYPE, false);

	/** Writes the rows that are still pending. */
	void fillRowData() throws ResourceException;

	/** Writes one row of a response that is written row by row. */
	default void write() throws ResourceException {
		fillRowData();
	}
}
