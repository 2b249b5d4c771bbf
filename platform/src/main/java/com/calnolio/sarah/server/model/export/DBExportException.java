package com.calnolio.sarah.server.model.export;

import ln.base_data.Data;

/**
 * Exporting model data to a relational database failed.
 */
public class DBExportException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBExportException(Data message) {
		super(String.valueOf(message));
	}

	public DBExportException(Throwable cause) {
		super(cause);
	}
}
