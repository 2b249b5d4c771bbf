package com.calnolio.actor.async;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_log.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value that may not be there yet: it completes once, with a value or a failure, and then runs
 * the continuations registered on it (at once for those registered later). A continuation that
 * throws fails the promise it returns.
 */
public class Promise<T> {

	@Nullable
	private Result<T> result;
	private final List<Runnable> continuations = new ArrayList<>();
	@Nullable
	private String comment;

	protected Promise() {
	}

	@NotNull
	public static <T> PendingPromise<T> pending() {
		return new PendingPromise<>();
	}

	@NotNull
	public static <T> Promise<T> value(@Nullable T value) {
		Promise<T> promise = new Promise<>();
		promise.complete(Result.ok(value));
		return promise;
	}

	@NotNull
	public static <T> Promise<T> of(@Nullable T value) {
		return value(value);
	}

	@NotNull
	public static Promise<Void> okVoid() {
		return value(null);
	}

	@NotNull
	public static <T> Promise<T> failed(@NotNull Failure failure) {
		Promise<T> promise = new Promise<>();
		promise.complete(Result.failed(failure));
		return promise;
	}

	/**
	 * Completes when all promises completed; fails with the first failure. Takes any iterable (a
	 * list built without a type, too); each element must be a promise.
	 */
	@NotNull
	public static Promise<Void> ofAll(@NotNull Iterable<?> promises) {
		PendingPromise<Void> all = pending();
		List<Promise<?>> list = new ArrayList<>();
		promises.forEach(promise -> list.add((Promise<?>) promise));
		if (list.isEmpty()) {
			all.ok(null);
			return all;
		}
		AtomicInteger open = new AtomicInteger(list.size());
		for (Promise<?> promise : list) {
			promise.onComplete(result -> {
				if (result.isFailed()) {
					all.tryComplete(Result.failed(result.failure()));
				} else if (open.decrementAndGet() == 0) {
					all.tryComplete(Result.ok(null));
				}
			});
		}
		return all;
	}

	/**
	 * Notes where the promise was made, for the messages of failures. Returns this promise typed
	 * as the caller needs it (a pending promise made without a type is typed here).
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public <R extends T> Promise<R> comment(@NotNull Class<?> owner, @NotNull String method, @NotNull String file, int line) {
		this.comment = owner.getSimpleName() + "." + method + " (" + file + ":" + line + ")";
		return (Promise<R>) this;
	}

	/** Notes the owner and method where the promise was made. */
	@NotNull
	@SuppressWarnings("unchecked")
	public <R extends T> Promise<R> comment(@NotNull Class<?> owner, @NotNull String method) {
		this.comment = owner.getSimpleName() + "." + method;
		return (Promise<R>) this;
	}

	@NotNull
	@SuppressWarnings("unchecked")
	public <R extends T> Promise<R> comment() {
		return (Promise<R>) this;
	}

	@Nullable
	public String getComment() {
		return comment;
	}

	public synchronized boolean isDone() {
		return result != null;
	}

	/** The outcome; null while the promise is pending. */
	@Nullable
	public synchronized Result<T> getResult() {
		return result;
	}

	/** The value the promise completed with. */
	@Nullable
	public T value() {
		Result<T> current = getResult();
		if (current == null) {
			throw new IllegalStateException("the promise is still pending");
		}
		if (current.isFailed()) {
			throw new IllegalStateException("the promise failed: " + current.failure());
		}
		return current.value();
	}

	/** A promise of the value the function makes of this promise's value. */
	@NotNull
	public <R> Promise<R> thenMap(@NotNull Function<? super T, ? extends R> function) {
		PendingPromise<R> next = pending();
		onComplete(result -> {
			if (result.isFailed()) {
				next.tryComplete(Result.failed(result.failure()));
			} else {
				try {
					next.tryComplete(Result.ok(function.apply(result.value())));
				} catch (RuntimeException e) {
					next.tryComplete(Result.failed(Failure.error(String.valueOf(e))));
				}
			}
		});
		return next;
	}

	@NotNull
	public <R> Promise<R> thenMap(@NotNull Supplier<? extends R> supplier) {
		return thenMap(value -> supplier.get());
	}

	/** A promise that completes as the promise the function returns for this promise's value. */
	@NotNull
	public <R> Promise<R> thenAwait(@NotNull Function<? super T, ? extends Promise<R>> function) {
		PendingPromise<R> next = pending();
		onComplete(result -> {
			if (result.isFailed()) {
				next.tryComplete(Result.failed(result.failure()));
				return;
			}
			Promise<R> inner;
			try {
				inner = function.apply(result.value());
			} catch (RuntimeException e) {
				next.tryComplete(Result.failed(Failure.error(String.valueOf(e))));
				return;
			}
			inner.onComplete(next::tryComplete);
		});
		return next;
	}

	/** A promise that completes as the promise the supplier returns once this one succeeded. */
	@NotNull
	public <R> Promise<R> thenAwait(@NotNull Supplier<? extends Promise<R>> supplier) {
		return thenAwait(value -> supplier.get());
	}

	/**
	 * The promise kept for being awaited any number of times. A promise keeps its outcome and tells it to
	 * every later consumer, so it is itself.
	 */
	@NotNull
	public Promise<T> save() {
		return this;
	}

	/** Runs the consumer with the value once it is there; the returned promise completes with this one. */
	@NotNull
	public Promise<T> thenDontWait(@NotNull Consumer<? super T> consumer) {
		onComplete(result -> {
			if (!result.isFailed()) {
				consumer.accept(result.value());
			}
		});
		return this;
	}

	@NotNull
	public Promise<T> thenDontWait(@NotNull Runnable runnable) {
		return thenDontWait(value -> runnable.run());
	}

	/** Runs the consumer with the failure if the promise fails. */
	@NotNull
	public Promise<T> catchThenDontWait(@NotNull Consumer<Failure> consumer) {
		onComplete(result -> {
			if (result.isFailed()) {
				consumer.accept(result.failure());
			}
		});
		return this;
	}

	/** A promise that completes when this one does, without its value. */
	@NotNull
	public Promise<Void> asVoid() {
		return thenMap(value -> (Void) null);
	}

	/** Runs the consumer with the outcome once the promise completed. */
	public void onComplete(@NotNull Consumer<Result<T>> consumer) {
		Result<T> current;
		synchronized (this) {
			current = result;
			if (current == null) {
				continuations.add(() -> consumer.accept(result));
				return;
			}
		}
		consumer.accept(current);
	}

	protected void complete(@NotNull Result<T> outcome) {
		if (!tryComplete(outcome)) {
			throw new IllegalStateException("the promise is already completed");
		}
	}

	protected boolean tryComplete(@NotNull Result<T> outcome) {
		List<Runnable> toRun;
		synchronized (this) {
			if (result != null) {
				return false;
			}
			result = Objects.requireNonNull(outcome);
			toRun = new ArrayList<>(continuations);
			continuations.clear();
		}
		for (Runnable continuation : toRun) {
			try {
				continuation.run();
			} catch (RuntimeException e) {
				// one continuation that throws is logged and does not keep the others from running
				Logger.fatal(e);
			}
		}
		return true;
	}

	@Override
	public String toString() {
		Result<T> current = getResult();
		return "Promise[" + (current == null ? "pending" : current) + (comment == null ? "" : " @" + comment) + "]";
	}
}
