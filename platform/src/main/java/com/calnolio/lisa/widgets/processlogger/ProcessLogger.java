package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Logs a process as a tree of named steps.
 */
public interface ProcessLogger {

	/** A logger that keeps nothing; every step it opens is itself. */
	ProcessLogger EMPTY = new ProcessLogger() {
		@NotNull
		@Override
		public ProcessLogger logProcess(@NotNull Data<?> name) {
			return this;
		}

		@Override
		public void start() {
		}

		@Override
		public void stop() {
		}

		@Override
		public void updateProgress(@NotNull Supplier<? extends Data<?>> progress) {
		}

		// the element stays empty: nothing is logged into this logger
		private final ProcessLogElement element = new ProcessLogElement(ln.base_data.text.Text.NIL, new com.calnolio.lisa.util.interrupt.UserAbortController(false));

		@NotNull
		@Override
		public ProcessLogElement getProcessLogElement() {
			return element;
		}
	};

	/**
	 * Opens a step of this process and returns its logger.
	 *
	 * @throws UserAbortedException if the user asked to stop the process
	 */
	@NotNull
	ProcessLogger logProcess(@NotNull Data<?> name) throws UserAbortedException;

	/**
	 * Logs a message as a step of its own.
	 *
	 * @throws UserAbortedException if the user asked to stop the process
	 */
	default void logInfo(@NotNull Data<?> message) throws UserAbortedException {
		logProcess(message);
	}

	void start();

	void stop();

	/** The current progress; the text is made only when it is shown. */
	void updateProgress(@NotNull Supplier<? extends Data<?>> progress);

	/**
	 * @throws UserAbortedException if the user asked to stop the process; a logger without an
	 *         abort controller can't be stopped
	 */
	default void checkUserAborted() throws UserAbortedException {
	}

	/** Shows the number of data rows read so far as the progress. */
	default void updateDataRowCount(int rowCount) {
		updateProgress(() -> UIText.textDE("%1 Datenzeilen").param("%1", Integer.toString(rowCount)).build());
	}

	/** Keeps a detail message; a logger that keeps nothing drops it. */
	default void logDebug(@NotNull Data<?> message) {
	}

	/**
	 * Keeps a warning; a logger that keeps nothing drops it.
	 *
	 * @throws UserAbortedException if the user asked to stop the process
	 */
	default void logWarning(@NotNull Data<?> warning) throws UserAbortedException {
	}

	/**
	 * Logs a message to be shown in a monospaced font (e.g. a table of text) as a step of its own.
	 *
	 * @throws UserAbortedException if the user asked to stop the process
	 */
	default void logMonospaced(@NotNull Data<?> message) throws UserAbortedException {
		logInfo(message);
	}

	/**
	 * Keeps a detail message with further details (such as the SQL run).
	 *
	 * @throws UserAbortedException if the user asked to stop the process
	 */
	default void logDebugWithDebugDetails(@NotNull Data<?> message, @NotNull Data<?> details) throws UserAbortedException {
		checkUserAborted();
		logDebug(message);
		setDebugDetails(details);
	}

	/** Keeps an error message with further details for those who want to know more. */
	default void logErrorWithDebugDetails(@NotNull Data<?> message, @NotNull Data<?> details) {
		logError(message);
		setDebugDetails(details);
	}

	/** Notes that the user stopped the process; a logger that keeps nothing drops it. */
	default void abortedByUser() {
	}

	/** The log this logger writes into. */
	@NotNull
	ProcessLogElement getProcessLogElement();

	/** Keeps the error; a logger that keeps nothing drops it. */
	default void logError(@NotNull Throwable error) {
	}

	/** Keeps an error message; a logger that keeps nothing drops it. */
	default void logError(@NotNull Data<?> message) {
	}

	/** Keeps the error under the given message; by default the message stands for both. */
	default void logError(@NotNull Throwable error, @NotNull Data<?> message) {
		logError(message);
	}

	/** Keeps details of the current step (such as the SQL run); a logger that keeps nothing drops them. */
	default void setDebugDetails(@NotNull Data<?> details) {
	}
}
