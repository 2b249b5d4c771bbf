package com.calnolio.base.collection.set;

import com.calnolio.base.collection.RCollection;

/**
 * A set that can be read.
 */
public interface RSet<T> extends RCollection<T> {

	boolean contains(Object value);
}
