package com.calnolio.fi_report.serialization;

/**
 * Failure while writing or reading a report; carries a message and/or a cause.
 */
public class ReportSerializationException extends Exception {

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
