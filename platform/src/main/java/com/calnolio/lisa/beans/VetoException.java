package com.calnolio.lisa.beans;

/**
 * Thrown by a listener that refuses a change that is about to happen.
 */
public class VetoException extends Exception {

	private static final long serialVersionUID = 1L;

	public VetoException() {
		super();
	}

	public VetoException(String message) {
		super(message);
	}
}
