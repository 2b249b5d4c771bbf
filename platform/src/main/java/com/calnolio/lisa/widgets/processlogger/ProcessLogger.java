package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.util.function.Supplier;

import ln.base_data.Data;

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
}
