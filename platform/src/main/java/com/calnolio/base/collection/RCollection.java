package com.calnolio.base.collection;

import com.calnolio.base.collection.iterate.ObjectIterable;

/**
 * A collection that can be read (and observed by the actor framework): iterates its elements and
 * knows its size.
 *
 * @param <T> type of the elements
 */
public interface RCollection<T> extends ObjectIterable<T> {

	int size();

	default boolean isEmpty() {
		return size() == 0;
	}
}
