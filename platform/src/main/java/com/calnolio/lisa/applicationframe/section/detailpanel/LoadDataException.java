package com.calnolio.lisa.applicationframe.section.detailpanel;

/**
 * Loading the data a detail panel section shows failed.
 */
public class LoadDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoadDataException(Throwable cause) {
		super(cause);
	}

	public LoadDataException(String message) {
		super(message);
	}
}
