package com.calnolio.base.sugar;

/**
 * A state the program should never reach was reached.
 */
public class ShouldNeverHappenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ShouldNeverHappenException() {
		super("should never happen");
	}

	public ShouldNeverHappenException(String message) {
		super(message);
	}

	public ShouldNeverHappenException(String message, Throwable cause) {
		super(message, cause);
	}
}
