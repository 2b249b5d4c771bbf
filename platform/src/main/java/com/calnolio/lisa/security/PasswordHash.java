package com.calnolio.lisa.security;

import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * The salted hash of a password, handed over in place of the password.
 */
public final class PasswordHash implements Signature {

	private static final long serialVersionUID = 1L;

	private final String salt;
	private final byte[] hash;

	public PasswordHash(@NotNull String salt, @NotNull byte[] hash) {
		this.salt = salt;
		this.hash = hash.clone();
	}

	@NotNull
	public String getSalt() {
		return salt;
	}

	@NotNull
	public byte[] getHash() {
		return hash.clone();
	}

	/** The hash in Base64. */
	@NotNull
	public String getHashString() {
		return Base64.getEncoder().encodeToString(hash);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PasswordHash && ((PasswordHash) o).salt.equals(salt)
				&& java.security.MessageDigest.isEqual(((PasswordHash) o).hash, hash);
	}

	@Override
	public int hashCode() {
		return salt.hashCode() * 31 + java.util.Arrays.hashCode(hash);
	}

	@Override
	public String toString() {
		// the hash itself is not printed
		return "PasswordHash[salt=" + salt + "]";
	}
}
