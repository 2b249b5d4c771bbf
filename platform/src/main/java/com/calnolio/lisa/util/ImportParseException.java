package com.calnolio.lisa.util;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data read for an import could not be parsed.
 */
public class ImportParseException extends ImportException {

	private static final long serialVersionUID = 1L;

	/** Without details: the data could not be read. */
	public ImportParseException() {
		super(UIText.DE("Die Daten konnten nicht gelesen werden."));
	}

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
