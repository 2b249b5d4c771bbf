/*
 * Holds ints in a private array that is copied on the way in and on the way out, so the values
 * never change; every zero-length list is the shared EMPTY instance.
 */
package com.calnolio.base.collection.list;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable list of ints.
 */
public final class IIntList implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final IIntList EMPTY = new IIntList(new int[0]);

	@NotNull
	private final int[] values;

	private IIntList(@NotNull int[] values) {
		this.values = values;
	}

	@NotNull
	public static IIntList of(@NotNull int... values) {
		return values.length == 0 ? EMPTY : new IIntList(values.clone());
	}

	/** The values the list holds now. */
	@NotNull
	public static IIntList of(@NotNull WIntList list) {
		// toArray gives a copy trimmed to the current size, and of clones it again, so later
		// injects into the WIntList don't reach this list.
		return of(list.toArray());
	}

	public int size() {
		return values.length;
	}

	public boolean isEmpty() {
		return values.length == 0;
	}

	public int get(int index) {
		return values[index];
	}

	public int indexOf(int value) {
		// Scans from the start, so the first match wins: for 3, 5, 3, indexOf(3) gives 0, and a
		// value not in the list gives -1.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	@NotNull
	public int[] toArray() {
		return values.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IIntList other && Arrays.equals(values, other.values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
