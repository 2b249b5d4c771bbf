package com.calnolio.lisa.util;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data read for an import could not be parsed.
 */
public class ImportParseException extends ImportException {

	private static final long serialVersionUID = 1L;

	public ImportParseException(@NotNull Data messageData) {
		super(messageData);
	}

	public ImportParseException(@NotNull Data messageData, @Nullable Throwable cause) {
		super(messageData, cause);
	}

	public ImportParseException(@NotNull Throwable cause) {
		super(cause);
	}
}
