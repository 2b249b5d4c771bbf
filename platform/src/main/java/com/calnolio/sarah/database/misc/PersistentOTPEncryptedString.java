/*
 * Keeps a string in two persistent byte arrays: the cipher at field 0 and the pad at field 1. set
 * writes both in the current transaction, and get reads both and XORs them to recover the text.
 * The no-argument constructor writes neither field.
 */
package com.calnolio.sarah.database.misc;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * A secret string (e.g. a password) kept encrypted in the model with a one-time pad: the stored
 * bytes are the text XOR a random pad of the same length, made anew on every set.
 */
public class PersistentOTPEncryptedString extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private static final SecureRandom RANDOM = new SecureRandom();

	private byte[] cipher;
	private byte[] pad;

	public PersistentOTPEncryptedString() {
	}

	public PersistentOTPEncryptedString(LogConstructorElement element) {
		super(element);
	}

	public PersistentOTPEncryptedString(InstanceConstructorElement element) {
		super(element);
	}

	/** Stores the text; null clears it. */
	public void set(@Nullable String text) {
		Transaction txn = Transaction.current();
		// Both fields are cleared together, so get sees a null and returns null.
		if (text == null) {
			_ln_getChangeManager(txn).setFieldValue(this, 0, null, txn);
			_ln_getChangeManager(txn).setFieldValue(this, 1, null, txn);
			return;
		}
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		// The pad is as long as the UTF-8 bytes, not the char count. For example, "é" gives 2
		// bytes and so 2 pad bytes.
		byte[] newPad = new byte[plain.length];
		RANDOM.nextBytes(newPad);
		byte[] newCipher = new byte[plain.length];
		for (int i = 0; i < plain.length; i++) {
			// For example, plain byte 0x41 with pad byte 0x0F gives cipher 0x4E, and get recovers
			// 0x4E ^ 0x0F = 0x41.
			newCipher[i] = (byte) (plain[i] ^ newPad[i]);
		}
		_ln_getChangeManager(txn).setFieldValue(this, 0, newCipher, txn);
		_ln_getChangeManager(txn).setFieldValue(this, 1, newPad, txn);
	}

	/** The stored text; null where none is stored. */
	@Nullable
	public String get() {
		Transaction txn = Transaction.current();
		byte[] c = (byte[]) _ln_getChangeManager(txn).getFieldValue(this, 0, txn);
		byte[] p = (byte[]) _ln_getChangeManager(txn).getFieldValue(this, 1, txn);
		// A null in either field means no text. An empty string stores two zero-length arrays, and
		// get then returns "" rather than null.
		if (c == null || p == null) {
			return null;
		}
		byte[] plain = new byte[c.length];
		// The loop runs over the cipher's length and relies on set having stored a pad of the same
		// length.
		for (int i = 0; i < c.length; i++) {
			plain[i] = (byte) (c[i] ^ p[i]);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return cipher;
			case 1: return pad;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: cipher = (byte[]) value; return;
			case 1: pad = (byte[]) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0: return "cipher";
			case 1: return "pad";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Both fields are reported as not swapped; any other index throws.
		if (index == 0 || index == 1) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
