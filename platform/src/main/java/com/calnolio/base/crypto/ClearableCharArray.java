package com.calnolio.base.crypto;

import org.jetbrains.annotations.NotNull;

/**
 * Characters of a secret (e.g. a password) that are wiped when closed, so they stay in memory no longer than needed.
 */
public final class ClearableCharArray implements AutoCloseable {

	private final char[] chars;

	/** Takes the array itself (no copy); closing wipes it. */
	public ClearableCharArray(@NotNull char[] chars) {
		this.chars = chars;
	}

	@NotNull
	public char[] array() {
		return chars;
	}

	/** Overwrites the characters. */
	@Override
	public void close() {
		java.util.Arrays.fill(chars, '\0');
	}
}
