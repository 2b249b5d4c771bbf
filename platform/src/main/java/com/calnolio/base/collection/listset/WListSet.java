package com.calnolio.base.collection.listset;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * A list without duplicates that can be changed.
 *
 * @param <T> type of the elements
 */
public interface WListSet<T> extends RList<T>, RCollection<T> {

	/** The first value in the list's order; both parents define it alike. */
	@Override
	@org.jetbrains.annotations.NotNull
	default T first() {
		return RList.super.first();
	}

	@Override
	default boolean isEmpty() {
		return size() == 0;
	}

	default boolean contains(Object value) {
		return indexOf(value) >= 0;
	}

	/**
	 * Appends the value; it must not be present yet.
	 */
	default void inject(@NotNull T value) {
		injectAt(size(), value);
	}

	/**
	 * Inserts the value at the index; it must not be present yet.
	 */
	void injectAt(int index, @NotNull T value);

	default void injectAll(@NotNull Iterable<? extends T> values) {
		injectAllAt(size(), values);
	}

	default void injectAllAt(int index, @NotNull Iterable<? extends T> values) {
		// copy first: the values may be a view of this or another changing list
		List<T> copy = new ArrayList<>();
		for (T value : values) {
			copy.add(value);
		}
		int i = index;
		for (T value : copy) {
			injectAt(i++, value);
		}
	}

	/**
	 * Removes and returns the element at the index.
	 */
	T extractAt(int index);

	/**
	 * Removes the element at the index and returns it.
	 */
	default T extractAtReturningElement(int index) {
		return extractAt(index);
	}

	/**
	 * Removes the value if present; returns whether it was.
	 */
	default boolean extract(Object value) {
		int index = indexOf(value);
		if (index < 0) {
			return false;
		}
		extractAt(index);
		return true;
	}

	/**
	 * Removes every element the predicate accepts; returns how many were removed.
	 */
	default int extractIf(@NotNull Predicate<? super T> predicate) {
		int removed = 0;
		for (int i = size() - 1; i >= 0; i--) {
			if (predicate.test(get(i))) {
				extractAt(i);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Reorders the elements: the element now at index i moves to index {@code newIndices.get(i)}.
	 * Elements with an index outside the list (e.g. -1) keep their relative order after the others.
	 */
	void order(@NotNull IIntList newIndices);

	/**
	 * Computes the new order of {@code current} as described in {@link #order(IIntList)}.
	 */
	@NotNull
	static <E> List<E> reorder(@NotNull List<E> current, @NotNull IIntList newIndices) {
		int n = current.size();
		List<E> placed = new ArrayList<>(java.util.Collections.nCopies(n, null));
		boolean[] used = new boolean[n];
		List<E> rest = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			int target = i < newIndices.size() ? newIndices.get(i) : -1;
			if (target >= 0 && target < n && !used[target]) {
				placed.set(target, current.get(i));
				used[target] = true;
			}
			else {
				rest.add(current.get(i));
			}
		}
		List<E> result = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			if (used[i]) {
				result.add(placed.get(i));
			}
		}
		result.addAll(rest);
		return result;
	}

	@NotNull
	static <T> WListSet<T> of() {
		return new ArrayWListSet<>();
	}

	/**
	 * The array based implementation.
	 */
	class ArrayWListSet<T> implements WListSet<T> {

		private final List<T> values = new ArrayList<>();

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public T get(int index) {
			return values.get(index);
		}

		@Override
		public int indexOf(Object value) {
			return values.indexOf(value);
		}

		@Override
		public void injectAt(int index, @NotNull T value) {
			if (values.contains(value)) {
				throw new IllegalStateException("value already present: " + value);
			}
			values.add(index, value);
		}

		@Override
		public T extractAt(int index) {
			return values.remove(index);
		}

		@Override
		public void order(@NotNull IIntList newIndices) {
			List<T> reordered = WListSet.reorder(values, newIndices);
			values.clear();
			values.addAll(reordered);
		}

		@Override
		public java.util.Iterator<T> iterator() {
			return java.util.Collections.unmodifiableList(values).iterator();
		}

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
