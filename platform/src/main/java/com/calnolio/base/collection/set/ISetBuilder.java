package com.calnolio.base.collection.set;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Collects elements, each once, and builds an {@link ISet} of them.
 *
 * @param <T> type of the elements
 */
public final class ISetBuilder<T> {

	private final Set<T> values = new LinkedHashSet<>();

	private ISetBuilder() {
	}

	@NotNull
	public static <T> ISetBuilder<T> of() {
		return new ISetBuilder<>();
	}

	/**
	 * Adds the value unless it is already present.
	 */
	@NotNull
	public ISetBuilder<T> present(@NotNull T value) {
		values.add(value);
		return this;
	}

	/**
	 * Adds the value; it must not be present yet.
	 */
	@NotNull
	public ISetBuilder<T> inject(@NotNull T value) {
		if (!values.add(value)) {
			throw new IllegalStateException("value already present: " + value);
		}
		return this;
	}

	@NotNull
	public ISet<T> build() {
		return ISet.ofAll(values);
	}
}
