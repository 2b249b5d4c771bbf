package com.calnolio.identifiable.server.modelaccess;

import ln.base_data.Data;

/**
 * The user asked for something the model doesn't allow; the message is shown to the user.
 */
public class IllegalUserActionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Data messageData;
	private final String errorCode;
	private final transient Object errorObject;

	public IllegalUserActionException(Data messageData) {
		this(messageData, null, null);
	}

	public IllegalUserActionException(Data messageData, Throwable cause) {
		this(messageData, null, null);
		initCause(cause);
	}

	/** Carries the message of the checked exception, which becomes the cause. */
	public IllegalUserActionException(ln.base_data.exception.LNCheckedException cause) {
		this(cause.getMessageData(), cause);
	}

	/** Carries the message of the exception (see LNException.getMessageDataFrom), which becomes the cause. */
	public IllegalUserActionException(Exception cause) {
		this(ln.base_data.exception.LNException.getMessageDataFrom(cause), cause);
	}

	public IllegalUserActionException(Data messageData, String errorCode) {
		this(messageData, errorCode, null);
	}

	public IllegalUserActionException(Data messageData, String errorCode, Object errorObject) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
		this.errorCode = errorCode;
		this.errorObject = errorObject;
	}

	public Data getMessageData() {
		return messageData;
	}

	/** A key that tells the kind of the error, or null. */
	public String getErrorCode() {
		return errorCode;
	}

	/** What the error is about (for example a document explaining it), or null. */
	public Object getErrorObject() {
		return errorObject;
	}
}
