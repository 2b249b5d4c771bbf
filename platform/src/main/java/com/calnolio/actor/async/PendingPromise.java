/*
 * Lets its owner complete a promise by hand: ok and fail each complete it through
 * Promise.complete, and the comment overrides return the same object still typed as a pending
 * promise.
 */
package com.calnolio.actor.async;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A promise completed from outside, by {@link #ok} or {@link #fail}.
 */
public class PendingPromise<T> extends Promise<T> {

	protected PendingPromise() {
	}

	/**
	 * A second ok or fail throws IllegalStateException, since the promise completes only once.
	 */
	public void ok(@Nullable T value) {
		complete(Result.ok(value));
	}

	public void fail(@NotNull Failure failure) {
		complete(Result.failed(failure));
	}

	@NotNull
	@Override
	@SuppressWarnings("unchecked")
	public <R extends T> PendingPromise<R> comment(@NotNull Class<?> owner, @NotNull String method, @NotNull String file, int line) {
		super.comment(owner, method, file, line);
		// Cast back so callers can still call ok or fail after chaining comment.
		return (PendingPromise<R>) this;
	}

	@NotNull
	@Override
	@SuppressWarnings("unchecked")
	public <R extends T> PendingPromise<R> comment() {
		return (PendingPromise<R>) this;
	}
}
