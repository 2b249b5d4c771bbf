package com.calnolio.lisa.security;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A clear-text password as typed at login. It is only held to be checked against a stored
 * {@link PasswordCredential}; {@link #toString()} never shows it.
 */
public final class Password {

	private final char[] chars;

	private Password(char[] chars) {
		this.chars = chars;
	}

	/** null gives the empty password. */
	@NotNull
	public static Password valueOf(@Nullable String clearText) {
		return new Password(clearText == null ? new char[0] : clearText.toCharArray());
	}

	/** A copy of the characters. */
	@NotNull
	public char[] toCharArray() {
		return chars.clone();
	}

	public boolean isEmpty() {
		return chars.length == 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Password && Arrays.equals(chars, ((Password) o).chars);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(chars);
	}

	@Override
	public String toString() {
		return "********";
	}
}
