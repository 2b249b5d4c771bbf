package com.calnolio.common.ide.io;

/**
 * Failure while running an IDE program; carries a message and/or a cause.
 */
public class IDEProgramExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public IDEProgramExecutionException(String message) {
		super(message);
	}

	public IDEProgramExecutionException(Throwable cause) {
		super(cause);
	}

	public IDEProgramExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
