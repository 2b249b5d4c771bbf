package com.calnolio.identifiable.database.model;

/**
 * An identifiable that also has a number (a short) unique among the objects of its manager.
 */
public interface ShortIndexedIdentifiable {

	short getShortID();
}
