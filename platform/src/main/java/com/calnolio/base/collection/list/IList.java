/*
 * Creates lists that never change: each factory copies its input into a new ArrayList before
 * wrapping it, so later changes to the given array or iterable don't reach the list.
 */
package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A list that never changes.
 */
public interface IList<T> extends RList<T> {

	@SafeVarargs
	@NotNull
	static <T> IList<T> of(T... values) {
		return new ArrayIList<>(new ArrayList<>(Arrays.asList(values)));
	}

	@NotNull
	static <T> IList<T> ofAll(@NotNull Iterable<? extends T> values) {
		List<T> copy = new ArrayList<>();
		for (T value : values) {
			copy.add(value);
		}
		return new ArrayIList<>(copy);
	}

	@NotNull
	static <T> Collector<T, ?, IList<T>> collector() {
		// Gathers into a list first, then copies that list with ofAll.
		return Collectors.collectingAndThen(Collectors.<T>toList(), IList::ofAll);
	}
}
