/*
 * Wraps a logger of type T and forwards each ProcessLogger call to it unchanged; getDelegate gives
 * subclasses the wrapped logger. The calls the interface has defaults for are forwarded too, so
 * the delegate's own versions run instead of those defaults.
 */
package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.util.function.Supplier;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Hands every call on to another logger; subclasses override the calls they want to watch or change.
 */
public class DelegatingProcessLogger<T extends ProcessLogger> implements ProcessLogger {

	private final T delegate;

	public DelegatingProcessLogger(@NotNull T delegate) {
		this.delegate = delegate;
	}

	@NotNull
	public T getDelegate() {
		return delegate;
	}

	@NotNull
	@Override
	public ProcessLogger logProcess(@NotNull Data<?> name) throws UserAbortedException {
		// The step logger comes straight from the delegate and is not wrapped, so logging into
		// sub-steps bypasses any override in a subclass.
		return delegate.logProcess(name);
	}

	@Override
	public void logInfo(@NotNull Data<?> message) throws UserAbortedException {
		delegate.logInfo(message);
	}

	@Override
	public void start() {
		delegate.start();
	}

	@Override
	public void stop() {
		delegate.stop();
	}

	@Override
	public void updateProgress(@NotNull Supplier<? extends Data<?>> progress) {
		delegate.updateProgress(progress);
	}

	@Override
	public void checkUserAborted() throws UserAbortedException {
		delegate.checkUserAborted();
	}

	@Override
	public void updateDataRowCount(int rowCount) {
		delegate.updateDataRowCount(rowCount);
	}

	@Override
	public void logDebug(@NotNull Data<?> message) {
		delegate.logDebug(message);
	}

	@Override
	public void logWarning(@NotNull Data<?> warning) throws UserAbortedException {
		delegate.logWarning(warning);
	}

	@Override
	public void logMonospaced(@NotNull Data<?> message) throws UserAbortedException {
		delegate.logMonospaced(message);
	}

	@Override
	public void logDebugWithDebugDetails(@NotNull Data<?> message, @NotNull Data<?> details) throws UserAbortedException {
		// Forwarded whole rather than split into checkUserAborted, logDebug and setDebugDetails.
		// The delegate makes those calls on itself, so overriding them in a subclass does not
		// catch this path.
		delegate.logDebugWithDebugDetails(message, details);
	}

	@Override
	public void logError(@NotNull Throwable error) {
		delegate.logError(error);
	}

	@Override
	public void logError(@NotNull Data<?> message) {
		delegate.logError(message);
	}

	@Override
	public void logError(@NotNull Throwable error, @NotNull Data<?> message) {
		delegate.logError(error, message);
	}

	@Override
	public void logErrorWithDebugDetails(@NotNull Data<?> message, @NotNull Data<?> details) {
		// Forwarded whole, like logDebugWithDebugDetails, so a subclass override of logError(Data)
		// or setDebugDetails is not run for this call.
		delegate.logErrorWithDebugDetails(message, details);
	}

	@Override
	public void setDebugDetails(@NotNull Data<?> details) {
		delegate.setDebugDetails(details);
	}

	@Override
	public void abortedByUser() {
		delegate.abortedByUser();
	}

	@NotNull
	@Override
	public ProcessLogElement getProcessLogElement() {
		// Returns the delegate's element; the wrapper keeps no log of its own.
		return delegate.getProcessLogElement();
	}
}
