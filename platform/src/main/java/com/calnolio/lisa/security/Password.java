package com.calnolio.lisa.security;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A password as typed at login, or the salted hash a client computed from it with the stored salt
 * (to sign). It is only held to be checked against a stored {@link PasswordCredential};
 * {@link #toString()} never shows it.
 */
public final class Password {

	private final char[] chars;
	@Nullable
	private final PasswordHash hash;

	private Password(char[] chars, @Nullable PasswordHash hash) {
		this.chars = chars;
		this.hash = hash;
	}

	/** null gives the empty password. */
	@NotNull
	public static Password valueOf(@Nullable String clearText) {
		return new Password(clearText == null ? new char[0] : clearText.toCharArray(), null);
	}

	@NotNull
	public static Password valueOf(@NotNull PasswordHash hash) {
		return new Password(new char[0], hash);
	}

	/** A copy of the characters; none where the password is given as hash. */
	@NotNull
	public char[] toCharArray() {
		return chars.clone();
	}

	@Nullable
	public PasswordHash getHash() {
		return hash;
	}

	public boolean isEmpty() {
		return chars.length == 0 && hash == null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Password && Arrays.equals(chars, ((Password) o).chars) && Objects.equals(hash, ((Password) o).hash);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(chars) * 31 + Objects.hashCode(hash);
	}

	@Override
	public String toString() {
		return "********";
	}
}
