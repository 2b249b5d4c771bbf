/*
 * Wraps the text of a revision ID; ordering and printing use that text alone, so IDs compare
 * character by character, e.g. "10" sorts before "9".
 */
package com.calnolio.common.ide;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies one revision of an executable source.
 */
public record RevisionID(@NotNull String value) implements Serializable, Comparable<RevisionID> {

	@Override
	public int compareTo(@NotNull RevisionID o) {
		return value.compareTo(o.value);
	}

	@Override
	public String toString() {
		return value;
	}
}
