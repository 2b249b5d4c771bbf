package com.calnolio.base.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A password kept in memory without its plain characters: they are masked with a random key of
 * the same length, so a memory dump or a careless toString doesn't show them. The plain text is
 * handed out only as a {@link ClearableCharArray}, to be closed (cleared) right after use.
 */
public final class Password {

	private static final SecureRandom RANDOM = new SecureRandom();

	@NotNull
	private final char[] masked;
	@NotNull
	private final char[] key;

	private Password(@NotNull char[] plain) {
		key = new char[plain.length];
		masked = new char[plain.length];
		for (int i = 0; i < plain.length; i++) {
			key[i] = (char) RANDOM.nextInt(Character.MAX_VALUE + 1);
			masked[i] = (char) (plain[i] ^ key[i]);
		}
	}

	/** The password of the characters; the caller may clear its array afterwards. */
	@NotNull
	public static Password of(@NotNull char[] plain) {
		return new Password(plain);
	}

	/** The plain characters in an array that is cleared when closed. */
	@NotNull
	public ClearableCharArray toPlainText() {
		char[] plain = new char[masked.length];
		for (int i = 0; i < masked.length; i++) {
			plain[i] = (char) (masked[i] ^ key[i]);
		}
		return new ClearableCharArray(plain);
	}

	public boolean isEmpty() {
		return masked.length == 0;
	}

	/** Whether both hold the same characters. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Password)) {
			return false;
		}
		try (ClearableCharArray a = toPlainText(); ClearableCharArray b = ((Password) o).toPlainText()) {
			return Arrays.equals(a.array(), b.array());
		}
	}

	@Override
	public int hashCode() {
		return masked.length;
	}

	@Override
	public String toString() {
		return "Password[***]";
	}
}
