/*
 * Holds the values of an IList behind a read-only view, and forwards size, indexed reads,
 * iteration, equality and text to that view.
 */
package com.calnolio.base.collection.list;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The list behind {@link IList}: an unmodifiable copy.
 */
final class ArrayIList<T> implements IList<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<T> values;

	ArrayIList(List<T> values) {
		// The view rejects changes made through it; IList.of and IList.ofAll each pass a new
		// ArrayList, so no caller keeps the backing list.
		this.values = Collections.unmodifiableList(values);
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
	public Iterator<T> iterator() {
		return values.iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ArrayIList && values.equals(((ArrayIList<?>) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
