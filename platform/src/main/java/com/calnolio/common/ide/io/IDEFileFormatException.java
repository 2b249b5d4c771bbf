package com.calnolio.common.ide.io;

/**
 * An IDE program file that cannot be read; carries a message and/or a cause.
 */
public class IDEFileFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public IDEFileFormatException(String message) {
		super(message);
	}

	public IDEFileFormatException(Throwable cause) {
		super(cause);
	}

	public IDEFileFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
