package com.calnolio.lisa.util;

/**
 * A name pattern that is not well-formed.
 */
public class IllegalPatternException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalPatternException(String message) {
		super(message);
	}
}
