/*
 * An immutable holder in which a null value means absent. Absent is the shared EMPTY instance.
 * Present values are non-null, and the factories and map keep that rule.
 */
package com.calnolio.base.collection.solo;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable value that is either present or absent.
 *
 * @param <T> type of the value
 */
public final class IOptional<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Equality compares the held value, not identity, so a deserialized absent copy still equals
	 * EMPTY.
	 */
	private static final IOptional<?> EMPTY = new IOptional<>(null);

	@Nullable
	private final T value;

	private IOptional(@Nullable T value) {
		this.value = value;
	}

	/**
	 * The absent value.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T> IOptional<T> of() {
		return (IOptional<T>) EMPTY;
	}

	/**
	 * A present value.
	 */
	@NotNull
	public static <T> IOptional<T> of(@NotNull T value) {
		// Passing null throws NullPointerException; use ofNullable when null is possible.
		return new IOptional<>(Objects.requireNonNull(value));
	}

	/**
	 * Present if the value is not null, absent otherwise.
	 */
	@NotNull
	public static <T> IOptional<T> ofNullable(@Nullable T value) {
		return value == null ? of() : of(value);
	}

	public boolean isPresent() {
		return value != null;
	}

	public boolean isAbsent() {
		return value == null;
	}

	@NotNull
	public T get() {
		if (value == null) {
			throw new NoSuchElementException("no value present");
		}
		return value;
	}

	@Nullable
	public T getOrNull() {
		return value;
	}

	/**
	 * The fallback may itself be null, unlike get, which throws when absent.
	 */
	public T orElse(T other) {
		return value != null ? value : other;
	}

	@NotNull
	public <R> IOptional<R> map(@NotNull Function<? super T, ? extends R> mapper) {
		// A mapper that returns null gives absent, e.g. mapping "x" to null yields of().
		return value == null ? of() : ofNullable(mapper.apply(value));
	}

	@Override
	public boolean equals(Object o) {
		// Two absent optionals are equal because both values are null.
		return o instanceof IOptional<?> other && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value == null ? "IOptional.empty" : "IOptional[" + value + "]";
	}
}
