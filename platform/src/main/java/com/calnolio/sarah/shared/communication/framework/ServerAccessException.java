package com.calnolio.sarah.shared.communication.framework;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown by a servlet call that failed on the way to the server or on the server. Carries a
 * message for the user and, where the failure has one, an error code callers can test.
 * Unchecked: client code catches it around calls that do not declare it.
 */
public class ServerAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Data messageData;
	@Nullable
	private final String errorCode;
	/** What the server hands along with the error for the client to show (e.g. the data that failed); null for none. */
	@Nullable
	private final java.io.Serializable errorObject;

	public ServerAccessException(@NotNull Throwable cause) {
		super(cause.getMessage(), cause);
		if (cause instanceof ServerAccessException) {
			ServerAccessException other = (ServerAccessException) cause;
			this.messageData = other.messageData;
			this.errorCode = other.errorCode;
			this.errorObject = other.errorObject;
		} else {
			this.messageData = (Data) Text.safeValueOf(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
			this.errorCode = null;
			this.errorObject = null;
		}
	}

	public ServerAccessException(@NotNull Data messageData) {
		this(messageData, null);
	}

	public ServerAccessException(@NotNull Data messageData, @Nullable String errorCode) {
		this(messageData, errorCode, null);
	}

	public ServerAccessException(@NotNull Data messageData, @Nullable String errorCode, @Nullable java.io.Serializable errorObject) {
		super(messageData.toString());
		this.messageData = messageData;
		this.errorCode = errorCode;
		this.errorObject = errorObject;
	}

	@Nullable
	public java.io.Serializable getErrorObject() {
		return errorObject;
	}

	@NotNull
	public Data getMessageData() {
		return messageData;
	}

	@Nullable
	public String getErrorCode() {
		return errorCode;
	}
}
