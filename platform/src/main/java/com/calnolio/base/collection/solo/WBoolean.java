/*
 * A mutable boolean box, so a lambda can change a flag captured from the enclosing scope. Reads
 * and writes go to one field.
 */
package com.calnolio.base.collection.solo;

import org.jetbrains.annotations.NotNull;

/**
 * A boolean that can be changed, e.g. by a lambda.
 */
public final class WBoolean {

	/**
	 * Volatile makes a write in one thread visible to later reads in others; set and isTrue are
	 * separate steps, not one atomic test-and-set.
	 */
	private volatile boolean value;

	private WBoolean(boolean value) {
		this.value = value;
	}

	@NotNull
	public static WBoolean of(boolean value) {
		return new WBoolean(value);
	}

	@NotNull
	public static WBoolean ofFalse() {
		return new WBoolean(false);
	}

	@NotNull
	public static WBoolean ofTrue() {
		return new WBoolean(true);
	}

	public void set(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}

	public boolean isFalse() {
		return !value;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
