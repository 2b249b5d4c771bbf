package com.calnolio.lisa.util;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An import failed; the message is a data value shown to the user.
 */
public class ImportException extends LNCheckedException {

	private static final long serialVersionUID = 1L;

	public ImportException(@NotNull Data messageData) {
		super(messageData);
	}

	public ImportException(@NotNull Data messageData, @Nullable Throwable cause) {
		super(messageData, cause);
	}

	/** Takes the cause's message. */
	public ImportException(@NotNull Throwable cause) {
		super(LNException.getMessageDataFrom(cause), cause);
	}
}
