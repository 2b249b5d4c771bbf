package com.calnolio.lisa.util;

/**
 * Builds objects of type T.
 */
public interface Builder<T> {

	T build();
}
