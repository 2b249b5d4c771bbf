package com.calnolio.identifiable.database.model;

/**
 * Hands out byte numbers (0 to 127) to objects and finds the objects by them.
 */
public class ByteIndexedIdentifiableManager<T> extends AbstractIndexedIdentifiableManager<T> {

	@Override
	protected int getMaxID() {
		return Byte.MAX_VALUE;
	}

	public byte register(T object) {
		return (byte) registerObject(object);
	}
}
