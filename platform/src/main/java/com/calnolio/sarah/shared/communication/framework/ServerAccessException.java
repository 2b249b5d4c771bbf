package com.calnolio.sarah.shared.communication.framework;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown by a servlet call that failed on the way to the server or on the server. Carries a
 * message for the user and, where the failure has one, an error code callers can test.
 */
public class ServerAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Data messageData;
	@Nullable
	private final String errorCode;

	public ServerAccessException(@NotNull Throwable cause) {
		super(cause.getMessage(), cause);
		if (cause instanceof ServerAccessException) {
			ServerAccessException other = (ServerAccessException) cause;
			this.messageData = other.messageData;
			this.errorCode = other.errorCode;
		} else {
			this.messageData = (Data) Text.safeValueOf(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
			this.errorCode = null;
		}
	}

	public ServerAccessException(@NotNull Data messageData) {
		this(messageData, null);
	}

	public ServerAccessException(@NotNull Data messageData, @Nullable String errorCode) {
		super(messageData.toString());
		this.messageData = messageData;
		this.errorCode = errorCode;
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
