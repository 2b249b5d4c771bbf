/*
 * Gives an empty, unchangeable observable list: its size is zero, every get throws and iteration
 * yields nothing.
 */
package com.calnolio.binding.collection.list;

import java.util.Collections;
import java.util.Iterator;

/**
 * An observable list that never changes.
 */
public interface I_ObservableList<T> extends R_ObservableList<T> {

	/** The empty list. */
	static <T> I_ObservableList<T> of() {
		return new I_ObservableList<T>() {
			@Override
			public int size() {
				return 0;
			}

			@Override
			public T get(int index) {
				// Any index, even 0, is out of bounds for the empty list.
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
			}

			@Override
			public Iterator<T> iterator() {
				return Collections.emptyIterator();
			}

			@Override
			public String toString() {
				return "[]";
			}
		};
	}
}
