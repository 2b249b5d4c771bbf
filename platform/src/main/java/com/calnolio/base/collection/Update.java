package com.calnolio.base.collection;

import org.jetbrains.annotations.NotNull;

/**
 * A change of one value: given the current value, returns the new one.
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface Update<T> {

	@NotNull
	T apply(@NotNull T current);
}
