package com.calnolio.base.collection.solo;

import org.jetbrains.annotations.Nullable;

/**
 * A value that can be read.
 */
public interface RObject<T> {

	@Nullable
	T get();
}
