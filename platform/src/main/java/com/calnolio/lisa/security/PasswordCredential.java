package com.calnolio.lisa.security;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored password: only a salted PBKDF2 hash of it is kept, never the password itself. The salt
 * is text (its UTF-8 bytes salt the hash), so that a client given the salt computes the same hash
 * with {@link PasswordHashing} and {@link PasswordCoder}.
 */
public final class PasswordCredential implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 65_536;
	private static final int KEY_BITS = 256;
	private static final int SALT_BYTES = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] salt;
	private final int iterations;
	private final byte[] hash;

	private PasswordCredential(byte[] salt, int iterations, byte[] hash) {
		this.salt = salt;
		this.iterations = iterations;
		this.hash = hash;
	}

	/**
	 * Hashes the given clear-text password with a fresh random salt.
	 *
	 * @throws IllegalArgumentException if the password is null or empty
	 */
	@NotNull
	public static PasswordCredential create(String clearText) {
		if (clearText == null || clearText.isEmpty()) {
			throw new IllegalArgumentException("empty password");
		}
		byte[] random = new byte[SALT_BYTES];
		RANDOM.nextBytes(random);
		byte[] salt = Base64.getEncoder().encodeToString(random).getBytes(StandardCharsets.UTF_8);
		return new PasswordCredential(salt, ITERATIONS, hash(clearText.toCharArray(), salt, ITERATIONS));
	}

	/**
	 * The credential of a password as {@link PasswordCoder} encodes it ("salt$hash").
	 *
	 * @throws IllegalArgumentException if the text is no such encoding
	 */
	@NotNull
	public static PasswordCredential fromEncoded(String encoded) {
		PasswordHash hash = PasswordCoder.decode(encoded);
		return new PasswordCredential(hash.getSalt().getBytes(StandardCharsets.UTF_8), PasswordHashing.ITERATIONS, hash.getHash());
	}

	/** The salt as text, as {@link PasswordHashing} takes it; null where the salt is no text (a credential from before). */
	@Nullable
	public String getSalt() {
		String text = new String(salt, StandardCharsets.UTF_8);
		return Arrays.equals(text.getBytes(StandardCharsets.UTF_8), salt) ? text : null;
	}

	/** Whether the hash was computed from this credential's password with its salt. */
	public boolean matches(PasswordHash passwordHash) {
		return passwordHash != null && iterations == PasswordHashing.ITERATIONS && hash.length * 8 == PasswordHashing.KEY_LENGTH_BITS
			&& passwordHash.getSalt().equals(getSalt()) && MessageDigest.isEqual(hash, passwordHash.getHash());
	}

	/** Whether the given password (clear text, or the salted hash of it) is the one this credential was created from. */
	public boolean matches(Password password) {
		if (password == null || password.isEmpty()) {
			return false;
		}
		if (password.getHash() != null) {
			return matches(password.getHash());
		}
		char[] chars = password.toCharArray();
		try {
			return MessageDigest.isEqual(hash, hash(chars, salt, iterations));
		} finally {
			Arrays.fill(chars, '\0');
		}
	}

	/** The stored form (iterations, salt and hash; no password) that {@link #fromPersistent} reads back. */
	@NotNull
	public String toPersistent() {
		Base64.Encoder encoder = Base64.getEncoder();
		return iterations + ":" + encoder.encodeToString(salt) + ":" + encoder.encodeToString(hash);
	}

	/**
	 * @throws IllegalArgumentException if the text is no stored form of a credential
	 */
	@NotNull
	public static PasswordCredential fromPersistent(@NotNull String persistent) {
		String[] parts = persistent.split(":");
		if (parts.length != 3) {
			throw new IllegalArgumentException("no password credential: " + persistent.length() + " characters");
		}
		Base64.Decoder decoder = Base64.getDecoder();
		return new PasswordCredential(decoder.decode(parts[1]), Integer.parseInt(parts[0]), decoder.decode(parts[2]));
	}

	private static byte[] hash(char[] password, byte[] salt, int iterations) {
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_BITS);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("password hashing not available", e);
		} finally {
			spec.clearPassword();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PasswordCredential)) {
			return false;
		}
		PasswordCredential other = (PasswordCredential) o;
		return iterations == other.iterations && Arrays.equals(salt, other.salt) && Arrays.equals(hash, other.hash);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(hash);
	}

	@Override
	public String toString() {
		return "PasswordCredential[PBKDF2]";
	}
}
