package com.calnolio.common.ide.nodes.util;

import org.jetbrains.annotations.Nullable;

/**
 * A mutable holder for one value, e.g. to be set from within a lambda.
 */
public final class ObjectContainer<T> {

	@Nullable
	private T value;

	public ObjectContainer() {
	}

	public ObjectContainer(@Nullable T value) {
		this.value = value;
	}

	@Nullable
	public T getValue() {
		return value;
	}

	public void setValue(@Nullable T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
