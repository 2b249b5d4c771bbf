package com.calnolio.lisa.util;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the messages of a long running job (an import, a script) for its log.
 */
@SuppressWarnings("rawtypes")
public interface MessageAppender {

	/** Appends the message to the current line. */
	void append(@NotNull Data message);

	/** Appends the message and ends the line. */
	void appendLine(@NotNull Data message);

	/** A detail shown only when debugging: a caption and its message. */
	void appendDebug(@NotNull Data caption, @NotNull Data message);

	void appendWarning(@NotNull Data warning);

	void appendError(Throwable throwable);
}
