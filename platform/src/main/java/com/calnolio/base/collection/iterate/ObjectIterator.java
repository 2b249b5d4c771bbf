package com.calnolio.base.collection.iterate;

import java.util.Iterator;

/**
 * An iterator over objects; implementations produce the values as they are asked for.
 */
public interface ObjectIterator<T> extends Iterator<T> {
}
