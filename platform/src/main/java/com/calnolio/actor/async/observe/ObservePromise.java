package com.calnolio.actor.async.observe;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The promise of an observed value: it completes with the value (e.g. an observable list) once
 * the first state arrived; the value then keeps changing with the source.
 */
public class ObservePromise<T> extends Promise<T> {

	/** Completes the promise with the observed value. */
	public void observed(@Nullable T value) {
		complete(Result.ok(value));
	}

	@NotNull
	public static <T> ObservePromise<T> of(@Nullable T value) {
		ObservePromise<T> promise = new ObservePromise<>();
		promise.observed(value);
		return promise;
	}

	/** An observation that failed before any state arrived. */
	/** An observe promise that completes as the promise does. */
	@NotNull
	public static <T> ObservePromise<T> of(@NotNull Promise<? extends T> promise) {
		ObservePromise<T> observed = new ObservePromise<>();
		promise.onComplete(result -> observed.tryComplete(result.isFailed() ? Result.failed(result.failure()) : Result.ok(result.value())));
		return observed;
	}

	@NotNull
	public static <T> ObservePromise<T> failed(@NotNull Failure failure) {
		ObservePromise<T> promise = new ObservePromise<>();
		promise.complete(Result.failed(failure));
		return promise;
	}
}
