package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * A list that can be read: its values in order, addressed by index.
 */
public interface RList<T> extends ObjectIterable<T> {

	int size();

	default boolean isEmpty() {
		return size() == 0;
	}

	/** Whether the list holds a value at all; the opposite of isEmpty. */
	default boolean isPresent() {
		return !isEmpty();
	}

	/** The values in order, in a new array of the given component type. */
	@NotNull
	@SuppressWarnings("unchecked")
	default T[] toArray(@NotNull Class<T> componentType) {
		T[] array = (T[]) java.lang.reflect.Array.newInstance(componentType, size());
		for (int i = 0; i < array.length; i++) {
			array[i] = get(i);
		}
		return array;
	}

	/**
	 * The value at the index; throws {@link IndexOutOfBoundsException} outside the list.
	 */
	T get(int index);

	/**
	 * Whether the index lies inside the list.
	 */
	default boolean containsKey(int index) {
		return index >= 0 && index < size();
	}

	default boolean contains(Object value) {
		return indexOf(value) >= 0;
	}

	default int indexOf(Object value) {
		int index = 0;
		for (T t : this) {
			if (java.util.Objects.equals(t, value)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	@NotNull
	default T first() {
		if (isEmpty()) {
			throw new NoSuchElementException("empty list");
		}
		return get(0);
	}

	/**
	 * Tells the listener of each later change of the list, on the thread that makes it. Lists that
	 * can't change never call it; lists that can change and be observed override this.
	 */
	default void onListChanged(@NotNull java.util.function.Consumer<ListChangeEvent<T>> listener) {
	}

	/** Stops telling the listener (added with {@link #onListChanged}) of changes. */
	default void offListChanged(@NotNull java.util.function.Consumer<ListChangeEvent<T>> listener) {
	}

	@NotNull
	default T last() {
		if (isEmpty()) {
			throw new NoSuchElementException("empty list");
		}
		return get(size() - 1);
	}
}
