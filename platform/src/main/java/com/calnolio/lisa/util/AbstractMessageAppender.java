package com.calnolio.lisa.util;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;

/**
 * A message appender writing every kind of message as text through {@link #append(Data)}: lines
 * end with a line break, debug messages show their caption, warnings and errors are marked.
 */
public abstract class AbstractMessageAppender implements MessageAppender {

	@Override
	public abstract void append(@NotNull Data message);

	@Override
	public void appendLine(@NotNull Data message) {
		append(message);
		append(TextBlock.safeValueOf("\n"));
	}

	@Override
	public void appendDebug(@NotNull Data caption, @NotNull Data message) {
		appendLine(TextBlock.safeValueOf(DisplayDataFormatContextManager.toDisplayString(caption) + ": "
				+ DisplayDataFormatContextManager.toDisplayString(message)));
	}

	@Override
	public void appendWarning(@NotNull Data warning) {
		appendLine(TextBlock.safeValueOf("Warning: " + DisplayDataFormatContextManager.toDisplayString(warning)));
	}

	@Override
	public void appendError(Throwable throwable) {
		appendLine(TextBlock.safeValueOf("Error: " + DisplayDataFormatContextManager.toDisplayString(LNException.getMessageDataFrom(throwable))));
	}
}
