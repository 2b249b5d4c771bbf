package com.calnolio.lisa.web.xmla;

import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * An error caused by the request (an unknown object, an unsupported request): the client is told,
 * and it is only logged for debugging.
 */
public class LNXMLAInfoException extends LNXMLAException {

	private static final long serialVersionUID = 1L;

	public LNXMLAInfoException(String message, byte severity, @Nullable String errorCode) {
		super(message, severity, errorCode, null);
	}

	public LNXMLAInfoException(String message, byte severity, @Nullable String errorCode, @Nullable String source) {
		super(message, severity, errorCode, source);
	}

	public LNXMLAInfoException(Throwable cause, byte severity) {
		super(cause, severity);
	}

	@Override
	public void logException() {
		Logger.debug(ln.base_data.exception.LNException.getMessageDataFrom(this));
	}
}
