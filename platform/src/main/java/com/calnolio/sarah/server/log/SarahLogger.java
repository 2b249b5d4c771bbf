package com.calnolio.sarah.server.log;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log entries of the server about database work.
 */
public final class SarahLogger {

	public static final String CATEGORY_TIMEOUT = "Timeout";
	public static final String CATEGORY_MODEL_ACCESS = "ModelAccess";

	private SarahLogger() {
	}

	/**
	 * A database access that timed out; expected under load, so only informational.
	 */
	public static void infoTimeout(@NotNull TimeoutException e) {
		Logger.info(CATEGORY_TIMEOUT, LNException.getMessageDataFrom(e), e);
	}

	/**
	 * A change made to a model, named by its model.
	 */
	public static void infoModelAccess(@Nullable ModelKey modelKey, @Nullable Data message) {
		Logger.info(CATEGORY_MODEL_ACCESS, TextBlock.safeValueOf(modelKey + ": " + ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(message)));
	}
}
