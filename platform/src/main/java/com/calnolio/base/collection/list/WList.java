package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A list that can be changed.
 */
public interface WList<T> extends RList<T> {

	/**
	 * Appends the value.
	 */
	void inject(T value);

	default void injectAll(@NotNull Iterable<? extends T> values) {
		for (T value : values) {
			inject(value);
		}
	}

	/**
	 * Removes all values.
	 */
	void reset();

	/**
	 * Removes all values (the same as {@link #reset()}).
	 */
	default void clear() {
		reset();
	}

	/**
	 * Replaces all values by the given ones.
	 */
	default void reset(@NotNull Iterable<? extends T> values) {
		java.util.List<T> copy = new ArrayList<>();
		values.forEach(copy::add);
		reset();
		injectAll(copy);
	}

	/**
	 * Replaces the value at the index.
	 */
	void replaceAt(int index, T value);

	/**
	 * The index of the first value the predicate accepts, -1 when there is none.
	 */
	default int indexOfFirstMatch(@NotNull java.util.function.Predicate<? super T> predicate) {
		for (int i = 0; i < size(); i++) {
			if (predicate.test(get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Collects values into a new list.
	 */
	@NotNull
	static <T> java.util.stream.Collector<T, ?, WList<T>> collector() {
		return java.util.stream.Collector.<T, WList<T>>of(WList::of, WList::inject, (a, b) -> {
			a.injectAll(b);
			return a;
		});
	}

	/**
	 * Removes the first value equal to the given one; returns whether there was one.
	 */
	default boolean extract(Object value) {
		int index = indexOfFirstMatch(v -> java.util.Objects.equals(v, value));
		if (index < 0) {
			return false;
		}
		java.util.List<T> kept = new ArrayList<>();
		int i = 0;
		for (T v : this) {
			if (i++ != index) {
				kept.add(v);
			}
		}
		reset();
		injectAll(kept);
		return true;
	}

	/**
	 * Removes the values the predicate accepts and returns how many were removed.
	 */
	default int extractIf(@NotNull java.util.function.Predicate<? super T> predicate) {
		java.util.List<T> kept = new ArrayList<>();
		int removed = 0;
		for (T value : this) {
			if (predicate.test(value)) {
				removed++;
			} else {
				kept.add(value);
			}
		}
		if (removed > 0) {
			reset();
			injectAll(kept);
		}
		return removed;
	}

	/**
	 * Reorders this list: the value now at index i moves to index {@code newIndices.get(i)}; values without a
	 * valid new index keep their relative order after the others.
	 */
	default WList<T> order(@NotNull IIntList newIndices) {
		java.util.List<T> current = new ArrayList<>(size());
		for (T value : this) {
			current.add(value);
		}
		java.util.List<T> reordered = com.calnolio.base.collection.listset.WListSet.reorder(current, newIndices);
		reset();
		injectAll(reordered);
		return this;
	}

	@NotNull
	static <T> WList<T> of() {
		return new ArrayWList<>(new ArrayList<>());
	}

	@SafeVarargs
	@NotNull
	static <T> WList<T> of(T... values) {
		return new ArrayWList<>(new ArrayList<>(Arrays.asList(values)));
	}

	@NotNull
	static <T> WList<T> ofAll(@NotNull Iterable<? extends T> values) {
		WList<T> list = of();
		list.injectAll(values);
		return list;
	}
}
