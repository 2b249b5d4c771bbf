package com.calnolio.identifiable.database.model;

import java.util.List;

import ln.imdb.persistent.collections.PersistentArrayList;

/**
 * Hands out small numbers to objects and finds the objects by them. The number is the place in
 * a list; the places of deregistered objects are given out again. Changes are undone on rollback.
 */
abstract class AbstractIndexedIdentifiableManager<T> {

	private final List<T> objects = new PersistentArrayList<>();

	protected abstract int getMaxID();

	/** The lowest free number, under which the object is registered (its old one if it has one). */
	protected synchronized int registerObject(T object) {
		int existing = objects.indexOf(object);
		if (existing >= 0) {
			return existing;
		}
		int free = objects.indexOf(null);
		if (free >= 0) {
			objects.set(free, object);
			return free;
		}
		if (objects.size() > getMaxID()) {
			throw new IllegalStateException("no free number left for " + object);
		}
		objects.add(object);
		return objects.size() - 1;
	}

	public synchronized void deregister(T object) {
		int index = objects.indexOf(object);
		if (index >= 0) {
			objects.set(index, null);
		}
	}

	/**
	 * @throws IllegalArgumentException if no object has the number
	 */
	public synchronized T getIdentifiable(int id) {
		T object = id >= 0 && id < objects.size() ? objects.get(id) : null;
		if (object == null) {
			throw new IllegalArgumentException("no object with number " + id);
		}
		return object;
	}
}
