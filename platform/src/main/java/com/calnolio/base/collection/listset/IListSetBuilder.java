package com.calnolio.base.collection.listset;

import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;

/**
 * Collects elements, each once and in the order of first insertion, and builds an
 * {@link IListSet}.
 *
 * @param <T> type of the elements
 */
public final class IListSetBuilder<T> {

	private final LinkedHashSet<T> values = new LinkedHashSet<>();

	private IListSetBuilder() {
	}

	@NotNull
	public static <T> IListSetBuilder<T> of() {
		return new IListSetBuilder<>();
	}

	/**
	 * Adds the value; it must not be present yet.
	 */
	@NotNull
	public IListSetBuilder<T> inject(@NotNull T value) {
		if (!values.add(value)) {
			throw new IllegalStateException("value already present: " + value);
		}
		return this;
	}

	/**
	 * Adds every value not yet present (values already present are skipped).
	 */
	@NotNull
	public IListSetBuilder<T> injectAll(@NotNull Iterable<? extends T> newValues) {
		for (T value : newValues) {
			values.add(value);
		}
		return this;
	}

	/**
	 * Adds the value unless it is already present.
	 */
	@NotNull
	public IListSetBuilder<T> present(@NotNull T value) {
		values.add(value);
		return this;
	}

	public boolean contains(Object value) {
		return values.contains(value);
	}

	@NotNull
	public IListSet<T> build() {
		return IListSet.ofAll(values);
	}
}
