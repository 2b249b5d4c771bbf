package com.calnolio.http.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP request of the client failed; the reason says at which step.
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		CONNECT_FAILED,
		REQUEST_INTERRUPTED,
		REQUEST_FAILED,
		UNEXPECTED_RESPONSE
	}

	@NotNull
	private final Reason reason;

	public ClientException(@NotNull Reason reason, @Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	@NotNull
	public Reason getReason() {
		return reason;
	}
}
