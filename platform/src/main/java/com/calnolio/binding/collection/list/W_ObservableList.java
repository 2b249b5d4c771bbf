package com.calnolio.binding.collection.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A changeable list whose changes can be observed.
 */
public interface W_ObservableList<T> extends R_ObservableList<T> {

	void injectAt(int index, T value);

	/** Removes the value at the index and gives it. */
	T extractAt(int index);

	default void inject(T value) {
		injectAt(size(), value);
	}

	default void injectAll(Iterable<? extends T> values) {
		for (T value : values) {
			inject(value);
		}
	}

	/** Removes every value, last first. */
	default void clear() {
		for (int i = size() - 1; i >= 0; i--) {
			extractAt(i);
		}
	}

	/** Removes the first occurrence; returns whether there was one. */
	default boolean extract(Object value) {
		int index = indexOf(value);
		if (index < 0) {
			return false;
		}
		extractAt(index);
		return true;
	}

	/** Removes every occurrence of the value. */
	default void absent(Object value) {
		while (extract(value)) {
			// removes the next occurrence
		}
	}

	default boolean contains(Object value) {
		return indexOf(value) >= 0;
	}

	/**
	 * Called after a change: the range from..to (exclusive) of the list was changed; remove is the value
	 * taken out (or null), insert the value put in (or null).
	 */
	@FunctionalInterface
	interface AfterChangeListener<T> {
		void afterChange(R_ObservableList<T> list, ListChange change, int from, int to, T remove, T insert);
	}

	/** Registers a listener called after every change and gives this list. */
	W_ObservableList<T> onAfterChange(AfterChangeListener<T> listener);

	static <T> W_ObservableList<T> of() {
		return new ArrayObservableList<>();
	}

	/** The list kept in an ArrayList. */
	final class ArrayObservableList<T> implements W_ObservableList<T>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final List<T> values = new ArrayList<>();

		private final List<AfterChangeListener<T>> afterChangeListeners = new ArrayList<>();

		@Override
		public W_ObservableList<T> onAfterChange(AfterChangeListener<T> listener) {
			afterChangeListeners.add(listener);
			return this;
		}

		private void fire(ListChange change, int index, T remove, T insert) {
			for (AfterChangeListener<T> listener : new ArrayList<>(afterChangeListeners)) {
				listener.afterChange(this, change, index, index + 1, remove, insert);
			}
		}

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public T get(int index) {
			return values.get(index);
		}

		@Override
		public void injectAt(int index, T value) {
			values.add(index, value);
			fire(ListChange.INSERT, index, null, value);
		}

		@Override
		public T extractAt(int index) {
			T removed = values.remove(index);
			fire(ListChange.REMOVE, index, removed, null);
			return removed;
		}

		@Override
		public Iterator<T> iterator() {
			return new ArrayList<>(values).iterator();
		}

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
