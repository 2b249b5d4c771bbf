package com.calnolio.base.collection.list;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The list behind {@link WList}, backed by a plain list.
 */
final class ArrayWList<T> implements WList<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<T> values;

	ArrayWList(List<T> values) {
		this.values = values;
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
	public void inject(T value) {
		values.add(value);
	}

	@Override
	public void replaceAt(int index, T value) {
		values.set(index, value);
	}

	@Override
	public void reset() {
		values.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableList(values).iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ArrayWList && values.equals(((ArrayWList<?>) o).values);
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
