/*
 * Holds a non-empty string as a qualified id; equality, hashing, ordering and toString all use the
 * string unchanged, with no trimming and no check of the dots.
 */
package com.calnolio.base.string;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A qualified id: a dot-separated name unique across modules (e.g. "fi.category.newAccount").
 */
public final class Qid implements Serializable, Comparable<Qid> {

	private static final long serialVersionUID = 1L;

	private final String value;

	private Qid(@NotNull String value) {
		// The only check on content: the empty string is refused, but blank text such as " " is
		// kept.
		if (value.isEmpty()) {
			throw new IllegalArgumentException("empty qid");
		}
		this.value = value;
	}

	@NotNull
	public static Qid of(@NotNull String value) {
		// A null argument fails here with a NullPointerException, before the constructor is
		// reached.
		return new Qid(Objects.requireNonNull(value));
	}

	@NotNull
	public String value() {
		return value;
	}

	@Override
	public int compareTo(@NotNull Qid o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Qid && ((Qid) o).value.equals(value);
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
