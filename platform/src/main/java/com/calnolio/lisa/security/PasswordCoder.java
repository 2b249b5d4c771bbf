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
		return encode(password, Base64.getEncoder().encodeToString(saltBytes));
	}

	/** The form with the given salt, e.g. the stored one (SessionServlet.readSalt) to prove the current password. */
	@NotNull
	public static String encode(@NotNull CharSequence password, @NotNull String salt) {
		return salt + "$" + PasswordHashing.hash(password, salt).getHashString();
	}

	/**
	 * The salted hash of an encoded password.
	 *
	 * @throws IllegalArgumentException if the text is no encoded password
	 */
	@NotNull
	public static PasswordHash decode(String encoded) {
		int separator = encoded == null ? -1 : encoded.lastIndexOf('$');
		if (separator <= 0) {
			throw new IllegalArgumentException("no encoded password");
		}
		byte[] hash = Base64.getDecoder().decode(encoded.substring(separator + 1));
		if (hash.length * 8 != PasswordHashing.KEY_LENGTH_BITS) {
			throw new IllegalArgumentException("no encoded password");
		}
		return new PasswordHash(encoded.substring(0, separator), hash);
	}
}
