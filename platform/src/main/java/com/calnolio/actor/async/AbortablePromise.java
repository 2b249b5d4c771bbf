package com.calnolio.actor.async;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A promise whose work can be asked to stop; an aborted promise fails.
 */
public class AbortablePromise<T> extends PendingPromise<T> {

	@Nullable
	private final Runnable onAbort;

	/**
	 * @param onAbort stops the work, or null if there is nothing to stop
	 */
	public AbortablePromise(@Nullable Runnable onAbort) {
		this.onAbort = onAbort;
	}

	/** Stops the work and fails the promise, unless it completed already. */
	public void abort() {
		if (tryComplete(Result.failed(Failure.error("aborted")))) {
			if (onAbort != null) {
				onAbort.run();
			}
		}
	}

	@NotNull
	public static <T> AbortablePromise<T> abortable(@Nullable Runnable onAbort) {
		return new AbortablePromise<>(onAbort);
	}
}
