package com.calnolio.base.io;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stream to or from a file or resource could not be opened; the reason says why.
 */
public class OpenTunnelFailedException extends IOException {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		NOT_FOUND,
		ACCESS_DENIED,
		/** Any other I/O failure, e.g. a file another program holds open. */
		UNEXPECTED_IO_EXCEPTION
	}

	@NotNull
	public final Reason reason;

	public OpenTunnelFailedException(@NotNull Reason reason, @Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	@NotNull
	public Reason getReason() {
		return reason;
	}
}
