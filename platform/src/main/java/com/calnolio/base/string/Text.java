/*
 * Wraps any string, empty included, as a text value; unlike a name it is neither trimmed nor
 * checked, and equality, hashing, ordering and toString go by the string alone.
 */
package com.calnolio.base.string;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable piece of plain text.
 */
public final class Text implements Serializable, Comparable<Text> {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String value;

	private Text(@NotNull String value) {
		this.value = value;
	}

	@NotNull
	public static Text of(@NotNull String value) {
		return new Text(value);
	}

	@NotNull
	public String stringValue() {
		return value;
	}

	public boolean isEmpty() {
		// True only for the zero-length string; blank text such as " " counts as non-empty.
		return value.isEmpty();
	}

	@Override
	public int compareTo(@NotNull Text o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Text && value.equals(((Text) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
