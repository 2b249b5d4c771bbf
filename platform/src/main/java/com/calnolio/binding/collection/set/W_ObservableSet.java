package com.calnolio.binding.collection.set;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A changeable set, kept in the order its values were put in.
 */
public final class W_ObservableSet<T> implements Iterable<T> {

	private final Set<T> values = new LinkedHashSet<>();

	private W_ObservableSet() {
	}

	public static <T> W_ObservableSet<T> of() {
		return new W_ObservableSet<>();
	}

	/** Puts the value in; returns whether it was new. */
	public boolean inject(T value) {
		return values.add(value);
	}

	public boolean contains(Object value) {
		return values.contains(value);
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
