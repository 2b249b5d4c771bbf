package com.calnolio.sarah.server.model.util;

/**
 * A sequence of database steps (such as creating an app) that could not be completed. Unchecked:
 * servlet methods that run such sequences pass it on to the caller as a failed request.
 */
public class SequenceExecuteException extends RuntimeException {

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
