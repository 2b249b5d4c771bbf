/*
 * Derives a 256-bit PBKDF2 key with HMAC-SHA256 from a password and a text salt, and wraps it with
 * that salt in a PasswordHash. The salt's UTF-8 bytes feed the derivation, so anyone holding the
 * same password and salt text gets the same bytes.
 */
package com.calnolio.lisa.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Hashes passwords with PBKDF2 (HMAC-SHA256) and a salt.
 */
public final class PasswordHashing {

	public static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	/**
	 * PasswordCoder.decode and PasswordCredential.matches check hashes against these values, so
	 * changing either one stops earlier hashes from matching.
	 */
	public static final int ITERATIONS = 65536;
	public static final int KEY_LENGTH_BITS = 256;

	private PasswordHashing() {
	}

	/** The hash of the password with the given salt (its UTF-8 bytes are the salt). */
	@NotNull
	public static PasswordHash hash(@NotNull CharSequence password, @NotNull String salt) {
		// PBEKeySpec takes a char array, so the CharSequence is copied first; finally zeroes both
		// this copy and the spec's.
		char[] chars = new char[password.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = password.charAt(i);
		}
		PBEKeySpec spec = new PBEKeySpec(chars, salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH_BITS);
		try {
			return new PasswordHash(salt, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(ALGORITHM + " is not available", e);
		} finally {
			spec.clearPassword();
			Arrays.fill(chars, '\0');
		}
	}
}
