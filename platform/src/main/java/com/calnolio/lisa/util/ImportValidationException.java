/*
 * Marks import data that was read but is not valid; each constructor passes its message data and
 * cause to ImportException unchanged.
 */
package com.calnolio.lisa.util;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data read for an import is not valid.
 */
public class ImportValidationException extends ImportException {

	private static final long serialVersionUID = 1L;

	public ImportValidationException(@NotNull Data messageData) {
		super(messageData);
	}

	public ImportValidationException(@NotNull Data messageData, @Nullable Throwable cause) {
		super(messageData, cause);
	}

	/**
	 * Only a cause is given here, so the message data is taken from that cause.
	 */
	public ImportValidationException(@NotNull Throwable cause) {
		super(cause);
	}
}
