/*
 * A mutable single-value holder that reads through RObject. The value may be null, and of() starts
 * as of(null).
 */
package com.calnolio.base.collection.solo;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A holder of one value that can be replaced.
 */
public final class WObject<T> implements RObject<T> {

	@Nullable
	private T value;

	private WObject(@Nullable T value) {
		this.value = value;
	}

	@NotNull
	public static <T> WObject<T> of(@Nullable T value) {
		return new WObject<>(value);
	}

	@NotNull
	public static <T> WObject<T> of() {
		return new WObject<>(null);
	}

	@Nullable
	@Override
	public T get() {
		return value;
	}

	public void set(@Nullable T value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use the value held at call time, so both change after set; keep
		// that in mind before using a WObject as a hash key.
		return o instanceof WObject && Objects.equals(((WObject<?>) o).value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
