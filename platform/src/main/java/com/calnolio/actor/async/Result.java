package com.calnolio.actor.async;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a promise: a value or a failure.
 */
public final class Result<T> {

	@Nullable
	private final T value;
	@Nullable
	private final Failure failure;

	private Result(@Nullable T value, @Nullable Failure failure) {
		this.value = value;
		this.failure = failure;
	}

	@NotNull
	public static <T> Result<T> ok(@Nullable T value) {
		return new Result<>(value, null);
	}

	@NotNull
	public static <T> Result<T> failed(@NotNull Failure failure) {
		return new Result<>(null, Objects.requireNonNull(failure));
	}

	public boolean isFailed() {
		return failure != null;
	}

	/** The value; null for a failed result. */
	@Nullable
	public T value() {
		return value;
	}

	/** The failure; null for a successful result. */
	@Nullable
	public Failure failure() {
		return failure;
	}

	@Override
	public String toString() {
		return isFailed() ? "failed: " + failure : "ok: " + value;
	}
}
