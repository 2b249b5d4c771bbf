package com.calnolio.identifiable.database.model;

/**
 * An identifiable that also has a small number (a byte) unique among the objects of its manager.
 */
public interface ByteIndexedIdentifiable {

	byte getByteID();
}
