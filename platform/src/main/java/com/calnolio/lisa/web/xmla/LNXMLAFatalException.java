package com.calnolio.lisa.web.xmla;

import org.jetbrains.annotations.Nullable;

/**
 * An error of the server while handling an XMLA request.
 */
public class LNXMLAFatalException extends LNXMLAException {

	private static final long serialVersionUID = 1L;

	public LNXMLAFatalException(String message, byte severity, @Nullable String errorCode) {
		super(message, severity, errorCode, null);
	}

	public LNXMLAFatalException(Throwable cause, byte severity) {
		super(cause, severity);
	}
}
