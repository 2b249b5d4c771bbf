package com.calnolio.lisa.web.soap;

/**
 * A SOAP message that is malformed or cannot be written.
 */
public class SOAPException extends Exception {

	private static final long serialVersionUID = 1L;

	public SOAPException(String message) {
		super(message);
	}

	public SOAPException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public SOAPException(String message, Throwable cause) {
		super(message, cause);
	}
}
