package com.calnolio.lisa.widgets.table;

/**
 * Thrown by a selection listener that does not allow a selection change.
 */
public class SelectionVetoException extends Exception {

	private static final long serialVersionUID = 1L;

	public SelectionVetoException() {
	}

	public SelectionVetoException(String message) {
		super(message);
	}
}
