/*
 * Gathers ints in a growing array and turns them into an IIntList; the builder can still be used
 * after build.
 */
package com.calnolio.base.collection.list;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Collects ints and builds an {@link IIntList} of them, in the order injected.
 */
public final class IIntListBuilder {

	private int[] values = new int[8];
	private int size;

	private IIntListBuilder() {
	}

	@NotNull
	public static IIntListBuilder of() {
		return new IIntListBuilder();
	}

	@NotNull
	public IIntListBuilder inject(int value) {
		if (size == values.length) {
			// Capacity doubles when the array is full: the ninth inject grows 8 slots to 16.
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
		return this;
	}

	public int size() {
		return size;
	}

	@NotNull
	public IIntList build() {
		// Trims to size, so spare slots don't show up as zeros in the built list.
		return IIntList.of(Arrays.copyOf(values, size));
	}
}
