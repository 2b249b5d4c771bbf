package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortedException;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A piece of work that logs into a process log element while it runs.
 */
public abstract class ProcessLoggerTask<T extends ProcessLogger> {

	private ProcessLogElement processLogElement;

	/** Does the work, logging through {@link #logProcess} and {@link #logError}. */
	public abstract void execute() throws UserAbortedException;

	/**
	 * Runs the task logging into the given element. An abort by the user leaves the log at
	 * warning level; any other failure is logged as an error.
	 */
	public void run(@NotNull ProcessLogElement element) {
		processLogElement = element;
		element.start();
		try {
			execute();
		} catch (UserAbortedException e) {
			element.markAborted();
		} catch (RuntimeException e) {
			element.logError(e);
		} finally {
			element.stop();
		}
	}

	/** The log of the current or last run. */
	@NotNull
	public ProcessLogElement getProcessLogElement() {
		if (processLogElement == null) {
			throw new IllegalStateException("the task has not run");
		}
		return processLogElement;
	}

	@NotNull
	protected ProcessLogger logProcess(@NotNull Data<?> name) throws UserAbortedException {
		return getProcessLogElement().logProcess(name);
	}

	protected void logError(@NotNull Throwable error) {
		getProcessLogElement().logError(error);
	}
}
