/*
 * Gathers values in an ArrayList that can be read, trimmed and sorted before build copies them
 * into an IList; later changes to the builder don't reach a list already built.
 */
package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collects values for an {@link IList}.
 */
public final class IListBuilder<T> {

	private final List<T> values = new ArrayList<>();

	private IListBuilder() {
	}

	@NotNull
	public static <T> IListBuilder<T> of() {
		return new IListBuilder<>();
	}

	@NotNull
	public IListBuilder<T> inject(T value) {
		values.add(value);
		return this;
	}

	@NotNull
	public IListBuilder<T> injectAll(@NotNull Iterable<? extends T> newValues) {
		for (T value : newValues) {
			values.add(value);
		}
		return this;
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public T get(int index) {
		return values.get(index);
	}

	/** The last value; throws {@link java.util.NoSuchElementException} when there is none. */
	public T last() {
		if (values.isEmpty()) {
			throw new java.util.NoSuchElementException("empty builder");
		}
		return values.get(values.size() - 1);
	}

	/** Removes and returns the value at the index. */
	public T extractAt(int index) {
		// Later values shift down by one index; an index outside the builder throws
		// IndexOutOfBoundsException.
		return values.remove(index);
	}

	@NotNull
	public IListBuilder<T> sort(@NotNull java.util.Comparator<? super T> comparator) {
		// List.sort is stable, so values the comparator rates equal keep their injection order.
		values.sort(comparator);
		return this;
	}

	public boolean contains(Object value) {
		// Compares with equals, checking the values one by one.
		return values.contains(value);
	}

	@NotNull
	public IList<T> build() {
		return IList.ofAll(values);
	}
}
