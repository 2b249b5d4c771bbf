/*
 * Appends ints to an array that starts with 8 slots and doubles when full, and hands out trimmed
 * copies.
 */
package com.calnolio.base.collection.list;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A list of ints that can be added to.
 */
public final class WIntList {

	private int[] values = new int[8];
	private int size;

	private WIntList() {
	}

	@NotNull
	public static WIntList of() {
		return new WIntList();
	}

	/** Appends the value. */
	public void inject(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int size() {
		return size;
	}

	public int get(int index) {
		// Checks against size, not the array length, so spare slots past the last injected value
		// can't be read.
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index);
		}
		return values[index];
	}

	@NotNull
	public int[] toArray() {
		// Returns a copy of just the injected values, so changing it leaves this list as it was.
		return Arrays.copyOf(values, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(toArray());
	}
}
