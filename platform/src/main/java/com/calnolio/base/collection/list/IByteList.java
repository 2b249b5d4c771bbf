/*
 * Holds bytes in a private array that no caller can reach: of clones its input and toArray returns
 * a clone, so the values never change after creation.
 */
package com.calnolio.base.collection.list;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable list of bytes.
 */
public final class IByteList implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final byte[] values;

	private IByteList(@NotNull byte[] values) {
		this.values = values;
	}

	@NotNull
	public static IByteList of(@NotNull byte... values) {
		return new IByteList(values.clone());
	}

	public int size() {
		return values.length;
	}

	public byte get(int index) {
		return values[index];
	}

	@NotNull
	public byte[] toArray() {
		return values.clone();
	}

	@Override
	public boolean equals(Object o) {
		// Equal only to another IByteList with the same bytes in the same order; toString shows
		// just the count.
		return o instanceof IByteList && Arrays.equals(values, ((IByteList) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return "IByteList[" + values.length + " bytes]";
	}
}
