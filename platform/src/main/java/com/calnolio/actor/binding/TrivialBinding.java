package com.calnolio.actor.binding;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A binding that always has the same value.
 *
 * @param <V> type of the value
 */
public final class TrivialBinding<V> implements Supplier<V> {

	@NotNull
	private final V value;

	private TrivialBinding(@NotNull V value) {
		this.value = value;
	}

	@NotNull
	public static <V> TrivialBinding<V> of(@NotNull V value) {
		return new TrivialBinding<>(value);
	}

	@NotNull
	public V value() {
		return value;
	}

	@NotNull
	@Override
	public V get() {
		return value;
	}
}
