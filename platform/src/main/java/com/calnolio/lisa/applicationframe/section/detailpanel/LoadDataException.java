package com.calnolio.lisa.applicationframe.section.detailpanel;

/**
 * Loading the data a detail panel section shows failed.
 * Unchecked: client code catches it around calls that do not declare it.
 */
public class LoadDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LoadDataException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public LoadDataException(String message) {
		super(message);
	}
}
