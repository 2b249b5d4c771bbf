package com.calnolio.lisa.security;

import java.security.SecureRandom;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a plain password into the form that is handed to the server: never the password itself,
 * but "salt$hash" with a fresh random salt (both Base64, see {@link PasswordHashing}).
 */
public final class PasswordCoder {

	private static final SecureRandom RANDOM = new SecureRandom();

	private PasswordCoder() {
	}

	@NotNull
	public static String encode(@NotNull CharSequence password) {
		byte[] saltBytes = new byte[16];
		RANDOM.nextBytes(saltBytes);
		String salt = Base64.getEncoder().encodeToString(saltBytes);
		return salt + "$" + PasswordHashing.hash(password, salt).getHashString();
	}
}
