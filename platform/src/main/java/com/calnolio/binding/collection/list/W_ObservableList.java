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

	static <T> W_ObservableList<T> of() {
		return new ArrayObservableList<>();
	}

	/** The list kept in an ArrayList. */
	final class ArrayObservableList<T> implements W_ObservableList<T>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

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
		public void injectAt(int index, T value) {
			values.add(index, value);
		}

		@Override
		public T extractAt(int index) {
			return values.remove(index);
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
