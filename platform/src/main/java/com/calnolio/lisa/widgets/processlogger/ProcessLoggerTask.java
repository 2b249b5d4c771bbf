package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A piece of work that logs into a process log element while it runs; the task is itself the logger of its top
 * level, so it can be handed to code that logs into a {@link ProcessLogger}.
 */
public abstract class ProcessLoggerTask<T extends ProcessLogger> implements ProcessLogger {

	private ProcessLogElement processLogElement;
	/** The work running for the task now, interrupted when the user aborts the task. */
	private final java.util.Set<ln.source.api.Interruptable> interruptables = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private final Runnable interruptAll = () -> interruptables.forEach(ln.source.api.Interruptable::interrupt);

	/** Does the work, logging through the logger methods of the task. */
	public abstract void execute() throws UserAbortedException;

	/**
	 * Runs the task logging into the given element. An abort by the user is noted in the log; any other failure is
	 * logged as an error.
	 */
	public void run(@NotNull ProcessLogElement element) {
		setProcessLogElement(element);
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

	/**
	 * Lets the task log into the given logger when it is run by other code than {@link #run} (e.g. automatically):
	 * the task keeps its own log and hands everything on to that logger too.
	 */
	public void init(@NotNull ProcessLogger logger) {
		setProcessLogElement(logger instanceof ProcessLogElement ? (ProcessLogElement) logger
				: new ProcessLogElement(Text.NIL, new UserAbortController(true), logger));
	}

	private void setProcessLogElement(ProcessLogElement element) {
		if (processLogElement != null) {
			processLogElement.getAbortController().removeAbortListener(interruptAll);
		}
		processLogElement = element;
		element.getAbortController().addAbortListener(interruptAll);
	}

	/** Interrupts the work when the user aborts the task (at once where the abort was already asked for). */
	protected void addInterruptable(@NotNull ln.source.api.Interruptable interruptable) {
		interruptables.add(interruptable);
		if (processLogElement != null && processLogElement.getAbortController().isPleaseAbort()) {
			interruptable.interrupt();
		}
	}

	protected void removeInterruptable(@NotNull ln.source.api.Interruptable interruptable) {
		interruptables.remove(interruptable);
	}

	/**
	 * Returns once everything logged so far is in the log. Logging into a process log element happens at once, on
	 * the thread that logs, so nothing is ever pending here.
	 */
	public void waitForExecutingOperations() {
	}

	/** The log of the current or last run; before the task ran, an empty log (error level OK). */
	@NotNull
	@Override
	public ProcessLogElement getProcessLogElement() {
		if (processLogElement == null) {
			setProcessLogElement(new ProcessLogElement(Text.NIL, new UserAbortController(true)));
		}
		return processLogElement;
	}

	@NotNull
	@Override
	public ProcessLogger logProcess(@NotNull Data<?> name) throws UserAbortedException {
		return getProcessLogElement().logProcess(name);
	}

	@Override
	public void start() {
		getProcessLogElement().start();
	}

	@Override
	public void stop() {
		getProcessLogElement().stop();
	}

	@Override
	public void updateProgress(@NotNull Supplier<? extends Data<?>> progress) {
		getProcessLogElement().updateProgress(progress);
	}

	@Override
	public void checkUserAborted() throws UserAbortedException {
		getProcessLogElement().checkUserAborted();
	}

	@Override
	public void logDebug(@NotNull Data<?> message) {
		getProcessLogElement().logDebug(message);
	}

	@Override
	public void logWarning(@NotNull Data<?> warning) throws UserAbortedException {
		getProcessLogElement().logWarning(warning);
	}

	@Override
	public void setDebugDetails(@NotNull Data<?> details) {
		getProcessLogElement().setDebugDetails(details);
	}

	@Override
	public void logError(@NotNull Throwable error) {
		getProcessLogElement().logError(error);
	}

	@Override
	public void logError(@NotNull Data<?> message) {
		getProcessLogElement().logError(message);
	}

	@Override
	public void logError(@NotNull Throwable error, @NotNull Data<?> message) {
		getProcessLogElement().logError(error, message);
	}

	@Override
	public void abortedByUser() {
		getProcessLogElement().abortedByUser();
	}
}
