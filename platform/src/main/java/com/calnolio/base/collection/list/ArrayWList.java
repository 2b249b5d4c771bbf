/*
 * Keeps a changeable list and tells registered listeners of each append, replacement and reset
 * after the change is made. Listeners are registered under the object's lock and stored lazily.
 * fire reads them once and builds a single event that all of them share.
 */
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
	/**
	 * Transient, so a deserialized list starts with no listeners; it stays null until the first
	 * registration.
	 */
	private transient List<java.util.function.Consumer<ListChangeEvent<T>>> listeners;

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
		fire(ListChangeEvent.Type.ADD, List.of(), Collections.singletonList(value));
	}

	@Override
	public void replaceAt(int index, T value) {
		// set throws IndexOutOfBoundsException before any event is built, and the value it returns
		// becomes the event's removed element.
		T old = values.set(index, value);
		fire(ListChangeEvent.Type.REPLACE, Collections.singletonList(old), Collections.singletonList(value));
	}

	@Override
	public void reset() {
		// The values are copied before clear, so the RESET event can still report them as removed.
		List<T> old = new java.util.ArrayList<>(values);
		values.clear();
		fire(ListChangeEvent.Type.RESET, old, List.of());
	}

	@Override
	public synchronized void onListChanged(java.util.function.Consumer<ListChangeEvent<T>> listener) {
		if (listeners == null) {
			listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
		}
		listeners.add(listener);
	}

	@Override
	public synchronized void offListChanged(java.util.function.Consumer<ListChangeEvent<T>> listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	private void fire(ListChangeEvent.Type type, List<T> oldElements, List<T> newElements) {
		List<java.util.function.Consumer<ListChangeEvent<T>>> current = listeners;
		if (current == null || current.isEmpty()) {
			return;
		}
		ListChangeEvent<T> event = new ListChangeEvent<>(this, type, oldElements, newElements);
		// The loop walks a snapshot of the CopyOnWriteArrayList, so listeners added or removed
		// during dispatch only count from the next change; a listener that throws stops the rest,
		// after the change is already made.
		for (java.util.function.Consumer<ListChangeEvent<T>> listener : current) {
			listener.accept(event);
		}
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
