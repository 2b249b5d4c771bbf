package com.calnolio.common.ide.java;

/**
 * Failure while compiling Java source; carries a message and/or a cause.
 */
public class CompilerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CompilerException(String message) {
		super(message);
	}

	public CompilerException(Throwable cause) {
		super(cause);
	}

	public CompilerException(String message, Throwable cause) {
		super(message, cause);
	}
}
