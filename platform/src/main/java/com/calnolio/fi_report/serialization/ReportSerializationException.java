package com.calnolio.fi_report.serialization;

/**
 * Failure while writing or reading a report; carries a message and/or a cause. Unchecked: the
 * callers catch it around both reading and exporting, and the export paths declare only IOException.
 */
public class ReportSerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportSerializationException(String message) {
		super(message);
	}

	public ReportSerializationException(Throwable cause) {
		super(cause);
	}

	public ReportSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
