package com.calnolio.lisa.applicationframe.section;

/**
 * The current user may not open the requested section.
 */
public class InsufficientSectionAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public InsufficientSectionAccessException() {
		super("insufficient access to the section");
	}

	public InsufficientSectionAccessException(String message) {
		super(message);
	}
}
