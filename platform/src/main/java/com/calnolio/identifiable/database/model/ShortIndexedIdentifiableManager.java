package com.calnolio.identifiable.database.model;

/**
 * Hands out short numbers (0 to 32767) to objects and finds the objects by them.
 */
public class ShortIndexedIdentifiableManager<T> extends AbstractIndexedIdentifiableManager<T> {

	@Override
	protected int getMaxID() {
		return Short.MAX_VALUE;
	}

	public short register(T object) {
		return (short) registerObject(object);
	}
}
