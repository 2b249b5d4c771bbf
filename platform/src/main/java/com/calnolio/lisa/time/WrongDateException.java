package com.calnolio.lisa.time;

/**
 * A year and month, or a persistent month number, that gives no valid month.
 */
public class WrongDateException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public WrongDateException(String message) {
		super(message);
	}

	public WrongDateException(String message, Throwable cause) {
		super(message, cause);
	}
}
