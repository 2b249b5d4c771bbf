package com.calnolio.sarah.server.model.util;

/**
 * A sequence of database steps (such as creating an app) that could not be completed.
 */
public class SequenceExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public SequenceExecuteException(String message) {
		super(message);
	}

	public SequenceExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

	public SequenceExecuteException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
